package com.calvodex.servicedesk.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;

import jakarta.mail.Message;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import java.text.MessageFormat;
import java.util.ResourceBundle;

import org.json.JSONArray;
import org.json.JSONObject;

public class SDPAPIUtil {

    private static final ResourceBundle RESOURCES = ResourceBundle.getBundle("ApplicationResources");

    public static String getI18NString(String key) {
        return getI18NString(key, new Object[0]);
    }

    public static String getI18NString(String key, Object[] args) {
        return MessageFormat.format(RESOURCES.getString(key), args);
    }

    /**
     * Reads one entity by id. Only au_notification is served: the users to notify of the
     * AUNotifyUsers record with that id, each with its email id. The other parameters are passed as
     * null or false by the callers here and are not used.
     */
    public static APIRequest invokeGetAPI(String entityName, long entityId, String parentEntityName, JSONObject inputData,
                                          boolean isList, boolean isInternal, boolean skipPermission, Object request) throws Exception {
        if (!entityName.equals("au_notification")) {
            throw new IllegalArgumentException("Unsupported entity: " + entityName);
        }
        Criteria cr = new Criteria(Column.getColumn("AUNotifyToUsers", "NOTIFY_ID"), entityId, QueryConstants.EQUAL);
        DataObject dataObject = DataAccessUtil.getInstance().get("AUNotifyToUsers", cr);
        JSONArray users = new JSONArray();
        dataObject.getRows("AUNotifyToUsers").forEachRemaining(row -> users.put(new JSONObject().put("email_id", row.getString("EMAIL_ID"))));
        JSONObject auNotification = new JSONObject().put("id", entityId).put("notify_to_users", users);
        return new APIRequest(EntityOperation.GET, new JSONObject().put(entityName, auNotification));
    }

    /**
     * Adds one entity. Only a notification in the mode E-Mail is served: a plain-text mail with the
     * input's subject and description to each email_id in its "to", through the SMTP server of the
     * settings file (mail.smtp.host, mail.smtp.port, mail.from). A failure throws. The other
     * parameters are passed as null, true or false by the callers here and are not used.
     */
    public static void invokeAddAPI(String entityName, String url, JSONObject inputData, String parentEntityName, boolean isInternal,
                                    boolean skipPermission, boolean isBulk, boolean skipAudit, Object request, boolean isAsync,
                                    boolean skipValidation) throws Exception {
        if (!entityName.equals("notification") || !inputData.optString("mode").equals("E-Mail")) {
            throw new IllegalArgumentException("Unsupported notification: " + entityName + " " + inputData.optString("mode"));
        }
        MimeMessage message = new MimeMessage(Session.getInstance(SDDataManager.getInstance().getSettings()));
        message.setFrom();
        JSONArray to = inputData.getJSONArray("to");
        for (int i = 0; i < to.length(); i++) {
            message.addRecipient(Message.RecipientType.TO, new InternetAddress(to.getJSONObject(i).getString("email_id")));
        }
        message.setSubject(inputData.getString("subject"));
        message.setText(inputData.getString("description"));
        Transport.send(message);
    }
}
