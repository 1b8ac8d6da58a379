/*
 * Runs FileUploader.upload against a loopback server on a plain socket and checks the status it
 * returns and what reached the server. start accepts connections on a thread until stop closes the
 * socket. answer serves each request and records, in shared fields the tests then assert on, the
 * folder chosen by a ChangeDir request and the body of the upload post. A cookie other than
 * JSESSIONID=abc gets the login form whatever the request.
 */
package com.lorvoria.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * FileUploader against a loopback server that answers as the portal's files application does: a start page
 * holding the $CS token, the folder page, an upload form, and after the post a redirect to the folder's listing.
 * A request without the session cookie gets the login page. The pages' URLs hold '$' and '|', so the server
 * reads requests on a plain socket.
 */
public class FileUploaderTest {

	private ServerSocket server;
	/**
	 * Set from the FBP parameter of a ChangeDir request; also the text of the folder link on each
	 * non-login page.
	 */
	private String folder;
	/**
	 * Body of the last DoFileUpload post as ISO-8859-1 text; empty until one arrives.
	 */
	private String posted = "";

	@Before
	public void start() throws IOException {
		server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		new Thread() {
			public void run() {
				try {
					while (true) {
						// accept throws once stop closes the server socket, which ends this loop.
						answer(server.accept());
					}
				} catch (IOException e) {
					// closed by stop()
				}
			}
		}.start();
	}

	@After
	public void stop() throws IOException {
		server.close();
	}

	private void answer(Socket socket) throws IOException {
		DataInputStream in = new DataInputStream(socket.getInputStream());
		String target = in.readLine().split(" ")[1];
		int length = 0;
		String cookie = "";
		// Reads headers up to the blank line; 15 and 7 are the lengths of the header names with
		// their colons.
		for (String line = in.readLine(); line.length() > 0; line = in.readLine()) {
			if (line.toLowerCase().startsWith("content-length:")) {
				length = Integer.parseInt(line.substring(15).trim());
			} else if (line.toLowerCase().startsWith("cookie:")) {
				cookie = line.substring(7).trim();
			}
		}
		byte[] body = new byte[length];
		// Reads the whole body before answering, so a post is taken in full; a GET sends no
		// Content-Length and reads nothing.
		in.readFully(body);
		String listing = "/files/app/FileBrowsePage$PP=$|files$|page$|FileBrowse$CS=T0K3N";
		String head = "HTTP/1.1 200 OK\r\n";
		String page = "<a href=\"" + listing + "?event=Refresh\">" + folder + "</a>";
		if (!cookie.equals("JSESSIONID=abc")) {
			page = "<form name=\"SsoServerForm\"></form>";
		} else if (target.startsWith(listing + "?event=ChangeDir&FBP=")) {
			folder = target.substring(target.indexOf("FBP=") + 4);
		} else if (target.endsWith("?event=UploadFileBegin")) {
			page += "<form action=\"/files/app/UploadFile$PP=$|files$|page$|FileBrowse$CS=T0K3N?event=Show\" method=\"post\">";
		} else if (target.endsWith("?event=DoFileUpload")) {
			posted = new String(body, "ISO-8859-1");
			head = "HTTP/1.1 302 Found\r\nLocation: http://127.0.0.1:" + server.getLocalPort() + listing + "?event=List\r\n";
		} else if (target.endsWith("?event=List") && posted.indexOf("filename=\"notes.txt\"\r\nContent-Type: text/plain\r\n\r\nSome notes\r\n") > 0) {
			page += "<td>notes.txt</td>";
		}
		OutputStream out = socket.getOutputStream();
		// Content-Length uses the char count, which equals the byte count for the ASCII pages
		// these tests produce.
		out.write((head + "Content-Length: " + page.length() + "\r\nConnection: close\r\n\r\n" + page).getBytes("ISO-8859-1"));
		socket.close();
	}

	@Test(timeout = 30000)
	public void aFileIsPostedIntoTheFolder() {
		Map cookies = new HashMap();
		cookies.put("JSESSIONID", "abc");
		FileUploader uploader = new FileUploader(cookies, "127.0.0.1", server.getLocalPort());

		int status = uploader.upload(new ByteArrayInputStream("Some notes".getBytes()), "notes.txt", "reports", "Notes");

		// 1 is success here; errorMessage explains any other status.
		assertEquals(uploader.errorMessage, 1, status);
		assertEquals("reports", folder);
		assertTrue(posted.indexOf("name=\"UploadDescription1\"\r\n\r\nNotes\r\n") > 0);
	}

	@Test(timeout = 30000)
	public void aStreamThatCannotTellWhatIsAvailableIsPostedWhole() {
		Map cookies = new HashMap();
		cookies.put("JSESSIONID", "abc");
		// As a network stream: available() says 0 though the bytes come.
		ByteArrayInputStream input = new ByteArrayInputStream("Some notes".getBytes()) {
			public synchronized int available() {
				return 0;
			}
		};

		// Passing shows the upload reads the stream to its end rather than sizing it by
		// available().
		assertEquals(1, new FileUploader(cookies, "127.0.0.1", server.getLocalPort()).upload(input, "notes.txt", "reports", "Notes"));
	}

	@Test(timeout = 30000)
	public void withoutTheSessionTheLoginPageStopsTheUpload() {
		Map cookies = new HashMap();
		// The result is -2 both for a missing cookie and for an unknown session, as each draws the
		// login form.
		assertEquals(-2, new FileUploader(cookies, "127.0.0.1", server.getLocalPort())
			.upload(new ByteArrayInputStream("Some notes".getBytes()), "notes.txt", "reports", "Notes"));

		cookies.put("JSESSIONID", "expired");
		assertEquals(-2, new FileUploader(cookies, "127.0.0.1", server.getLocalPort())
			.upload(new ByteArrayInputStream("Some notes".getBytes()), "notes.txt", "reports", "Notes"));
	}
}
