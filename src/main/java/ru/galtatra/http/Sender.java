/*
 * Posts a byte array as an XML HTTP request to one configured host and port and returns the status
 * code, message and body. The target and the User-Agent name live in static fields shared by every
 * caller, so setAddress, setPort and setName change where, and as whom, all later sendFile calls
 * post. The body is read from the input stream, falling back to the error stream when that read
 * yields null.
 */
package ru.galtatra.http;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import ru.galtatra.util.Utils;
import ru.galtatra.util.logging.Log;

public class Sender {

  static String ipAddress = "127.0.0.1";
  static int port = 9015;
  static String name = "Sender";

  private enum TYPE {

    INPUT, ERR_INPUT;
  }

  private static Log logger = Log.getInstance();

  private Sender() {
  }

  public static String getName() {
    return name;
  }

  public static void setName(String name) {
    Sender.name = name;
  }

  /**
   * Example: host:9000 sets both parts; a bare host keeps the previous port, and so does a port
   * part that tryParseInt turns into 0 or less. Returns false and changes nothing when
   * Utils.isInetAddress rejects the text.
   */
  public static boolean setAddress(String address) {
    if (Utils.isInetAddress(address, ":")) {
      String addr = null;
      int port = 0;
      String[] parts = address.split(":");
      addr = parts[0];
      if (parts.length > 1) {
        port = Utils.tryParseInt(parts[1]);
        if (port > 0) {
          Sender.port = port;
        }
      }
      ipAddress = addr;
      return true;
    }

    return false;
  }

  /**
   * Stores any int without a range check and always reports success.
   */
  public static boolean setPort(int port) {
    Sender.port = port;
    return true;
  }

  public static HTTPResponse sendFile(byte[] outputData) {

    try {
      URL url = new URL("http://" + ipAddress + ":" + port);

      HttpURLConnection con = (HttpURLConnection) url.openConnection();
      con.setDoOutput(true);
      con.setRequestMethod("POST");
      con.setRequestProperty("Content-Type", "text/xml;charset=" + Utils.defaultCharset());
      con.setRequestProperty("User-Agent", getName());
      con.setRequestProperty("Accept", "text/xml");

      // Writing the payload before reading makes the connection send the request; the output
      // stream is closed when this block ends.
      try (DataOutputStream outputStream = new DataOutputStream(con.getOutputStream())) {
        outputStream.write(outputData);
        outputStream.flush();

        String body = getString(con, TYPE.INPUT);
        // For a status such as 500, getInputStream throws, getString returns null, and the body is
        // taken from the error stream instead.
        if (body == null) {
          logger.e("Response code: " + con.getResponseCode() + "(" + con.getResponseMessage() + ")");
          body = getString(con, TYPE.ERR_INPUT);
        }

        return new HTTPResponse(con.getResponseCode(), con.getResponseMessage(), body);
      } catch (IOException e) {
        logger.e("Connection error. " + ipAddress + ":" + port, e);
      } finally {
        // Runs on every path out of the inner try, so the connection is released after a success
        // or an error.
        con.disconnect();
      }
    } catch (MalformedURLException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    }

    // Reached only after a connection or URL failure, so null means no response was obtained.
    return null;
  }

  /**
   * Joins lines with "\n", so line breaks in the text (a receipt) stay. Returns null when the
   * stream cannot be read. A null error stream ends up in the NullPointerException branch.
   */
  private static String getString(HttpURLConnection con, TYPE type) {
    String result = null;

    try(BufferedReader in = new BufferedReader(new InputStreamReader((type == TYPE.INPUT) ? con.getInputStream() : (type == TYPE.ERR_INPUT) ? con.getErrorStream() : null, Utils.defaultCharset()));) {
      StringBuilder content = new StringBuilder();
      String inputLine;
      while ((inputLine = in.readLine()) != null) {
        // Every line, the last one included, is followed by a line feed.
        content.append(inputLine).append('\n');
      }
      result = content.toString();
    } catch (NullPointerException npe) {
      logger.e(npe.getMessage());
    } catch (FileNotFoundException noPage) {
    } catch (Exception e) {
      logger.e(e.getMessage());
    }

    return result;
  }
}
