/*
 * Small HTTP server that answers each request with a file from the app's tiles resources, streamed
 * as a JPEG, or a 404 page.
 */
package com.alvavik.searchforsites.searchforsites;

import fi.iki.elonen.NanoHTTPD;

import java.io.FileInputStream;
import java.io.FileNotFoundException;

public class AndroidWebServer extends NanoHTTPD {

    public AndroidWebServer(int port) { // Listens on the given port
        super(port);
    }

    public AndroidWebServer(String hostname, int port) {
        super(hostname, port);
    }

    @Override
    public Response serve(IHTTPSession session)  {
        String uri = session.getUri().toString();
        FileInputStream fis;
        // A path segment equal to "..", split on either kind of slash, gets a 404 before any file
        // is opened; "/a/../b" is refused while "/a..b" is allowed.
        if (hasParentSegment(uri)) {
            return newFixedLengthResponse(Response.Status.NOT_FOUND,"text/html","File not found");
        }
        try {
            // The URI is resolved against the tiles folder. A missing file gives a 404, and the
            // chunked response means the file length need not be known in advance.
            fis = new FileInputStream(PlacesAPI.pathForResource(session.getUri(),"tiles"));
            return newChunkedResponse(Response.Status.OK, "image/jpg", fis);
        } catch (FileNotFoundException e) {
            return newFixedLengthResponse(Response.Status.NOT_FOUND,"text/html","File not found");
        }
    }

    private static boolean hasParentSegment(String uri) {
        for (String part : uri.split("[/\\\\]")) {
            if (part.equals("..")) {
                return true;
            }
        }
        return false;
    }
}
