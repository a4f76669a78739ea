// Stands in for xUtils 2's HttpRequest: the request methods that HttpUtils.send takes.
package com.lidroid.xutils.http.client;

public class HttpRequest {

    public enum HttpMethod {
        /**
         * Only POST is defined here, whereas xUtils 2 also defines GET, PUT, DELETE and others.
         */
        POST
    }
}
