/*
 * Sends a set of local files plus text fields to one URL as a single multipart/form-data POST, and
 * reports whether the server answered with the body OK. openAndUpload opens a FileInputStream for
 * each path into the files array, calls upload, and closes every opened stream afterwards. upload
 * reads that array, so it depends on openAndUpload having filled it first. The uploadIndex field
 * is the loop counter of both methods and keeps its last value between them.
 */
package app.inspection;

import android.util.Log;

import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

public class FileUploader implements Runnable
{
	/**
	 * After openAndUpload's opening loop this holds filePaths.length, which is the value read when
	 * the request header is built.
	 */
	public int uploadIndex;
    public String[] filePaths;
    /**
     * Holds one open stream for each entry of filePaths, in the same order, and stays null until
     * openAndUpload runs.
     */
    public FileInputStream files[] = null;
	public URL url;
    public Map<String, String> params;
    
    public FileUploader(String remoteURL, Map<String,String> params, String[] filePaths)
    {
        try
        {
            // A malformed address is only logged and url stays null, so the failure shows up
            // later, when upload opens the connection.
            this.url = new URL ( remoteURL);
        }
        catch(Exception ex)
        {
            Log.i("URL FORMATION", "MALFORMATED URL");
        }
        
        this.params = params;
        this.filePaths = filePaths;
    }
    
    @Override
    public void run()
    {
    }
    
    public boolean openAndUpload()
    {
    	try
        {
    		// All streams are opened before any byte is sent, so a missing file makes the method
    		// return false without a request. For example, with paths a and b where b is absent, a
    		// is opened, b throws, and the finally block closes a.
    		files = new FileInputStream[ filePaths.length ];
    		
    		for(uploadIndex = 0; uploadIndex < filePaths.length; uploadIndex++)
            {
    			files[ uploadIndex ] = new FileInputStream(filePaths[ uploadIndex ] );
            }
    		
            // An exception that upload does not catch itself, such as one from a null params map,
            // also reaches the catch below and gives false.
            return upload();
        }
    	catch(Exception ex)
        {
            ex.printStackTrace();
            return false;
        }
    	finally
        {
    		// Every stream that was opened is closed, whether the upload went through or not.
    		for (FileInputStream file : files)
            {
    			try { if (file != null) file.close(); } catch (IOException ignored) { }
            }
        }
    }
    
    public boolean upload() 
    {
        HttpURLConnection connection = null;
        try
        {
        	
        Log.e("3rd", "Starting to bad things");
        
        connection = (HttpURLConnection) url.openConnection();
        connection.setDoInput(true);
        connection.setDoOutput(true);
        connection.setUseCaches(false);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Connection", "Keep-Alive");
        connection.setRequestProperty("ENCTYPE", "multipart/form-data");
        // The text after boundary= must match the --***** lines written below. Each part starts
        // with --*****, and --*****-- closes the body.
        connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=*****");
        // uploadIndex still holds the count left by the opening loop, so with three paths this
        // header is named upload_3 and carries the first path.
        connection.setRequestProperty("upload_" + uploadIndex, filePaths[0] );

        DataOutputStream outputStream = new DataOutputStream( connection.getOutputStream() );
        
        // One part a file, named upload_0, upload_1, …
        for (uploadIndex = 0; uploadIndex < files.length; uploadIndex++)
        {
            outputStream.writeBytes( "--*****\r\n" );
            outputStream.writeBytes ("Content-Disposition: form-data; name=\"upload_" + uploadIndex +"\"; filename=\"" + filePaths[ uploadIndex ] +"\"\r\n" );
            outputStream.writeBytes ( "\r\n" );
        
            int bufferLength = 1048576;
            // Each part's buffer is sized to what the stream reports as available, capped at 1
            // MiB. A 300-byte file gets a 300-byte buffer, and a 5,000,000-byte file gets
            // 1,048,576 bytes.
            int maxLength = Math.min( files[ uploadIndex ].available(), bufferLength );
            byte[] buffer = new byte[ maxLength ];
        
            // When available() reaches 0, maxLength becomes 0 and read(buffer, 0, 0) returns 0,
            // which ends the loop.
            while(files[ uploadIndex ].read( buffer, 0, maxLength ) > 0)
            {
                outputStream.write(buffer, 0, maxLength);
                maxLength = Math.min( files[ uploadIndex ].available(), bufferLength );
            }
        
            // The CRLF ends the file content, so the next boundary line starts on its own line.
            outputStream.writeBytes( "\r\n" );
        }
        
        // Text fields follow all the file parts, one part per map entry, with the value as the
        // part body.
        for (Map.Entry<String, String> entry : params.entrySet()) 
        {
            String key = entry.getKey();
            String value = entry.getValue();
            outputStream.writeBytes( "--*****\r\n" );
            outputStream.writeBytes( "Content-Disposition: form-data; name=\"" + key + "\"\r\n" );
            outputStream.writeBytes( "\r\n" );
            outputStream.writeBytes( value + "\r\n" );
        }
        
        outputStream.writeBytes( "--*****--\r\n" );
        
        outputStream.flush();
        
        // Getting the input stream sends the request and waits for the reply. An error HTTP status
        // makes it throw an IOException, which the catch below turns into false.
        InputStream inputStream = connection.getInputStream();
        
        StringBuffer responseCodeBuffer = new StringBuffer();
        int responseChar = 0;
        
        // The whole body is read one byte at a time, and each byte becomes one char.
        while((responseChar = inputStream.read()) != -1 )
        { 
            responseCodeBuffer.append((char) responseChar);
        }
        
        String response = responseCodeBuffer.toString();
        Log.e("3rd", "MSJ: " + response);
        inputStream.close();
        
        Log.e("3rd", filePaths.length + " files written");
        

        outputStream.close();
        // Success needs the body to equal OK ignoring case, with nothing else. For example, "ok"
        // passes, while "OK\n" or "OK." do not.
        return ( response.toString().toUpperCase().compareTo("OK")== 0 );
        }
        catch(MalformedURLException ex) 
        {
            Log.e("3rd", "error: " + ex.getMessage(), ex);
        } 
        catch(IOException ioe)
        {
            Log.e("3rd", "error: " + ioe.getMessage(), ioe);
        }
        finally
        {
            // Releases the connection and its streams, also after an error.
            if (connection != null) connection.disconnect();
        }
        
        // Reached after an I/O failure has been logged above. Runtime exceptions are not caught
        // here and pass to the caller.
        return false;
    }
}
