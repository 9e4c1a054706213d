package com.google.firebase.perf.network;

import java.net.URLConnection;

/**
 * Stand-in for Firebase Performance's network tracing: hands the connection back unchanged.
 */
public class FirebasePerfUrlConnection {

    public static Object instrument(Object connection) {
        // Firebase returns objects that are not connections as given; here such an object makes
        // this cast throw.
        return (URLConnection) connection;
    }
}
