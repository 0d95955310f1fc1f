package com.calvodex.sdpod.v3api;

import org.json.JSONObject;

/** A v3 API request that has run; er holds its result. */
public class APIRequest {

    public final EntityRequest er;

    public APIRequest(EntityOperation operation, JSONObject result) {
        this.er = new EntityRequest(operation, result);
    }

    public static class EntityRequest {

        private final EntityOperation operation;
        private final JSONObject result;

        EntityRequest(EntityOperation operation, JSONObject result) {
            this.operation = operation;
            this.result = result;
        }

        /** The result of the operation that ran, or null for another operation. */
        public JSONObject getResultJSON(EntityOperation operation) {
            return operation == this.operation ? result : null;
        }
    }
}
