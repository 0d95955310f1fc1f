// Stand-in for the server's persistence framework: the server's home folder, from the system
// property server.dir that the server is started with.
package com.adventnet.persistence.internal;

public class AppResources {

    public static final String SERVER_HOME = System.getProperty("server.dir");
}
