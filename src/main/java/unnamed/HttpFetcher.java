/*
 * Runs on a worker thread to download the resource named by its DataFetcher owner over HTTP.
 * Bytes, progress and the final state are written back through DataFetcher's static accessors.
 * When the server reports a length, the body is read into one array of exactly that size. When it
 * reports none, the body is gathered in 1024-byte chunks. Any exception, including a non-200
 * status, leaves the data null. The state is set from whether data exists, and the owner's thread
 * reference is cleared last.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

final class HttpFetcher implements Runnable {
   private final DataFetcher owner;

   HttpFetcher(DataFetcher owner) {
      this.owner = owner;
   }

   @Override
   public final void run() {
      HttpConnection connection = null;
      InputStream stream = null;

      try {
         System.out.println("[NET]------ try to connect " + DataFetcher.nameOf(this.owner) + " --------");
         connection = (HttpConnection)Connector.open(DataFetcher.nameOf(this.owner));
         System.out.println("[NET]------ try to get response --------");
         int responseCode = connection.getResponseCode();
         System.out.println("[NET]------ response " + responseCode + " --------");
         // Only status 200 is accepted; every other code, redirects included, goes to the failure
         // path.
         if (responseCode == 200) {
            stream = connection.openInputStream();
            connection.getType();
            int length = (int)connection.getLength();
            System.out.println("[NET]------ data length " + length + " --------");
            // HttpConnection reports -1 when the length is unknown; for example, 3000 allocates a
            // 3000-byte array and loops until 3000 bytes are read.
            if (length > 0) {
               int read = 0;
               DataFetcher.setData(this.owner, new byte[length]);

               int offset;
               // Progress is set to the running offset after each read, so it ends equal to the
               // length.
               for (offset = 0; offset != length && read != -1; DataFetcher.setProgress(this.owner, offset)) {
                  read = stream.read(DataFetcher.dataOf(this.owner), offset, length - offset);
                  if (read == -1) {
                     // An early end of stream throws, so a half-filled array is replaced by null
                     // in the catch.
                     throw new IOException("stream closed at " + offset + " of " + length);
                  }
                  offset += read;
               }
            } else {
               ByteArrayOutputStream buffer = new ByteArrayOutputStream();
               byte[] chunk = new byte[1024];

               int count;
               while ((count = stream.read(chunk)) != -1) {
                  buffer.write(chunk, 0, count);
                  // Progress is added chunk by chunk here because the total is not known.
                  DataFetcher.addProgress(this.owner, count);
               }

               DataFetcher.setData(this.owner, buffer.toByteArray());
            }

            if (DataFetcher.dataOf(this.owner) != null) {
               System.out.println("[NET]------ get the data" + DataFetcher.dataOf(this.owner).length + "--------");
            }
         } else {
            throw new IOException("HTTP response code: " + responseCode);
         }
      } catch (Exception e) {
         System.out.println("[NET]------ error in connection [" + e.getMessage() + "--------");
         e.printStackTrace();
         // Clearing the data here is what makes the final state report failure.
         DataFetcher.setData(this.owner, null);
      } finally {
         try {
            if (stream != null) {
               stream.close();
            }

            if (connection != null) {
               connection.close();
            }
         } catch (Exception ignored) {
         }
      }

      // State 1 means data arrived and 2 means none did; it is set before the thread is cleared.
      DataFetcher.setState(this.owner, DataFetcher.dataOf(this.owner) == null ? (byte)2 : (byte)1);
      DataFetcher.setThread(this.owner, null);
   }
}
