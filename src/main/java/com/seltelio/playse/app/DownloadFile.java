package com.seltelio.playse.app;

import android.os.AsyncTask;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * The Class DownloadFile. Downloads a file into the PlaySE folder on external storage.
 */
class DownloadFile extends AsyncTask<String, Integer, Boolean> { 
  
  /** A callback you inject to call back when download is done. */
  DownloadFileCallback callback;
  
  /** The target file name. */
  String fileName;
  
  /** Total number of bytes. */
  volatile long total = 0;
  
  /** 
   * Instantiates a new download file task. 
   * @param tc the callback
   * @param name the name of the saved file
   */
  public DownloadFile( DownloadFileCallback tc, String name ) {
	  callback = tc;
	  fileName = name;
  }
  
  @Override  
  protected Boolean doInBackground(String... sUrl) {  
    InputStream input = null;
    OutputStream output = null;
    try {  
      URL url = new URL(sUrl[0]);  
      URLConnection connection = url.openConnection();  
      connection.connect();  
      // this will be useful so that you can show a typical 0-100% progress bar  
      int fileLength = connection.getContentLength();  
  
      // download the file  
      input = new BufferedInputStream(url.openStream());  
      
      // Target is <external storage>/PlaySE/<fileName>; mkdirs leaves an existing folder as it is.
      String folderPath = Environment.getExternalStorageDirectory().getPath() + "/PlaySE";
      
      File folder = new File( folderPath );
      
      folder.mkdirs();
      
      File file = new File( folder.getPath() + "/" + fileName );
      
      output = new FileOutputStream( file );  
  
      byte data[] = new byte[1024];  
      
      
      int count;  
      while ((count = input.read(data)) != -1) {  
        // Percent is computed in long arithmetic from the running byte count. Example: 512000 of
        // 1024000 bytes gives 50. With no content length (e.g. chunked) no progress is published.
        total += count;  
        // publishing the progress....  
        if (fileLength > 0) publishProgress((int) (total * 100 / fileLength));   
        output.write(data, 0, count);  
      }  
  
      output.flush();
      output.close();  
      input.close();  
      
      // True only after the whole stream has been copied and closed; any exception returns false.
      return true;  
    } catch (Exception e) {  
    	e.getMessage();
    } finally {
      // Closes what is still open when a read or write failed partway.
      try { if (output != null) output.close(); } catch (Exception e) {}
      try { if (input != null) input.close(); } catch (Exception e) {}
    }
    
    return false;  
  }  
  
  @Override
  protected void onPostExecute(Boolean result) {
	    // Runs on the UI thread and reports exactly one of complete or error.
	    if( result ){
	    	callback.downloadComplete();
	    } else {
	    	callback.downloadError();
	    }  
	}  
  
  @Override
  protected void onProgressUpdate(Integer... progress) {  
    super.onProgressUpdate(progress); 

    // Passes the running byte count with the percent.
    callback.downloadProgress( this.total, progress[0] );
  } 
}
