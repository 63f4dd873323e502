/*
 * Uploads one file as a multipart form to the configured upload URL, with sender and key text
 * parts alongside the file. The request runs synchronously on a shared OkHttp client. The method
 * reports only whether the server answered with a successful status.
 */
package co.ralvazo.utils.upload;

import android.util.Log;

import co.ralvazo.main.AppConfig;

import com.squareup.okhttp.Headers;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.IOException;

public class FileUploader {

    private static final MediaType pngMediaType = MediaType.parse("image/png");
    /**
     * One client is shared by all uploads, so OkHttp can reuse its connection pool across calls.
     */
    private static final OkHttpClient client = new OkHttpClient();


	/**
	 * Blocks until the response arrives, so on Android it must be called off the main thread.
	 */
	public static boolean upload( String sender, String key, File attachedFile ) {

	    boolean success = false;

	    // Define upload request message :
	    RequestBody requestBody = new MultipartBuilder()
	        .type( MultipartBuilder.FORM )
	        .addPart( Headers.of( "Content-Disposition", "form-data; name=\"sender\"" ),
	                  RequestBody.create( null, sender ))
	        .addPart( Headers.of( "Content-Disposition", "form-data; name=\"key\"" ),
	                  RequestBody.create( null, key ))
	        .addFormDataPart( "file", attachedFile.getName(), RequestBody.create( MediaType.parse( "application/octet-stream" ),
	                                                                              attachedFile ))
	        .build();

	    // Define what we want :
	    Request request = new Request.Builder()
	        .url( AppConfig.uploadUrl )
	        .post( requestBody )
	        .build();

	    // Do HTTP upload :
	    Log.i( "HTTPUPLOAD", "Attempting HTTP upload of " + attachedFile );
	    Response response;
	    try{
	        // A network failure surfaces as an IOException and returns false before any response
	        // is read.
	        response = client.newCall( request ).execute();
	    }
	    catch (IOException ioe) {
	        return success;
	    }
	    // isSuccessful is true only for HTTP status codes 200 to 299.
	    success = response.isSuccessful();
	    try {
	        // Closing the body releases the connection; a failure to close is ignored because the
	        // result is already known.
	        response.body().close();
	    } catch (IOException ioe) {
	    }
	    return success;
	    }

}
