/*
 * Pairs an HttpRequest with its OkHttp Response and gives null-tolerant access to URL, status code
 * and body text.
 */
package com.renvozo.grace.http;

import java.io.IOException;

import okhttp3.Response;

public class HttpResponse
{
    private HttpRequest request;
    private Response response;

	public HttpResponse(HttpRequest request, Response response) {
        this.request = request;
        this.response = response;
    }

    public String getUrl(){
        return request == null ? "" : request.getUrl();
    }

    public Response getResponse(){
        return response;
    }

    public int getStatusCode(){
        // -1 marks a missing response.
        return response != null ? response.code() : -1;
    }

    public String getBodyString() {
        if(response != null){
            try {
                // string() consumes and closes the body, so this works once per response; an
                // IOException yields null.
                return response.body().string();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }
}
