/*
 * Gson target for a 200 upload reply; id holds the server feedback id.
 */
package com.garritro.feedback.api;

class Json {

    protected static class UploadResponse {
        protected String id;
    }

}
