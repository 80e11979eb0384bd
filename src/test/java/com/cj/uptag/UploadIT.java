/*
 * Integration tests that build multipart/form-data request bodies by hand, post them to JSP pages
 * on a locally running server, and check both the printed output and the files written to disk.
 * Each test instance collects parts in one shared buffer through chained field and file calls.
 * Then post appends the closing boundary and sends the buffer, so an instance sends one request,
 * and tests that need another request create a new UploadIT. The server port comes from the
 * it.port system property, and expected file locations mostly sit under java.io.tmpdir.
 */
package com.cj.uptag;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Random;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * Posts hand-built multipart/form-data bodies to the example page and to
 * src/test/webapp/save.jsp, served by the Jetty that the build starts.
 * save.jsp prints "number|type|saved path|size" for each file, then [count, one, two].
 */
public class UploadIT {

	/**
	 * Each part opens with "--" plus this string, and the body ends with the same string followed
	 * by "--". The Content-Type header set in post names it so the server can split the parts.
	 */
	private static final String BOUNDARY = "----uptagTestBoundary";
	private static final String TMP = System.getProperty("java.io.tmpdir");

	/**
	 * JUnit creates a new instance for each test method, so every test starts with an empty body.
	 */
	private final ByteArrayOutputStream body = new ByteArrayOutputStream();

	private UploadIT field(String name, String value) throws IOException {
		// Field parts carry no Content-Type header, because part leaves it out when type is null.
		return part("name=\"" + name + "\"", null, value.getBytes("UTF-8"));
	}

	private UploadIT file(String fileName, String type, byte[] data) throws IOException {
		// Every file part uses the input name "f". An empty fileName with no data imitates a file
		// input that was left blank.
		return part("name=\"f\"; filename=\"" + fileName + "\"", type, data);
	}

	private UploadIT part(String disposition, String type, byte[] data) throws IOException {
		// The header block is the boundary line, then Content-Disposition, then an optional
		// Content-Type, then a blank line that separates the headers from the data.
		body.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; " + disposition + "\r\n"
				+ (type == null ? "" : "Content-Type: " + type + "\r\n") + "\r\n").getBytes("UTF-8"));
		body.write(data);
		// This CRLF belongs to the delimiter before the next boundary, not to the file, so the
		// saved size should equal data.length.
		body.write("\r\n".getBytes("UTF-8"));
		return this;
	}

	/** @return what the page prints, or its error page */
	private String post(String page) throws IOException {
		// The closing delimiter is written into the same buffer, so calling post twice on one
		// instance would send a body with two endings.
		body.write(("--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:"
				+ System.getProperty("it.port") + "/" + page).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
		c.getOutputStream().write(body.toByteArray());
		// For status 400 and above, getInputStream throws, so the error page is read from
		// getErrorStream instead. This lets the failure tests match the page's message.
		InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
		// The "\\A" delimiter makes next() return the whole stream as one token. The trim drops
		// whitespace the JSP emits around its output.
		return new Scanner(in, "UTF-8").useDelimiter("\\A").next().trim();
	}

	private static String save(String query) {
		// The query goes into the URL unencoded, so extra parameters can be added to it, for
		// example TMP + "&max=8".
		return "save.jsp?path=" + query;
	}

	/** Checks a "number|type|path|size" line of save.jsp and the saved file. */
	private static void assertSaved(String line, int number, String type, File saved, byte[] content)
			throws IOException {
		// A saved path that contained "|" would shift the size into a fifth field.
		String[] f = line.split("\\|");
		assertEquals(String.valueOf(number), f[0]);
		assertEquals(type, f[1]);
		// Both sides are made canonical, so a tmpdir with a trailing separator or a relative form
		// still compares equal.
		assertEquals(saved.getCanonicalFile(), new File(f[2]).getCanonicalFile());
		assertEquals(String.valueOf(content.length), f[3]);
		assertArrayEquals(content, Files.readAllBytes(saved.toPath()));
	}

	private static byte[] bytes(String s) throws IOException {
		return s.getBytes("UTF-8");
	}

	@Test
	public void examplePageSavesTwoFilesAndShowsTheField() throws Exception {
		byte[] text = bytes("first line\nsecond line\n");
		// These bytes include 0xFF, CR LF and "--", which resemble line ends and boundary starts.
		// Any copying that is line-based or text-based would alter them.
		byte[] binary = { 0, 1, 2, (byte) 0xFF, '\r', '\n', 7, '-', '-' };
		String page = field("text", "hello").file("uptag-a.txt", "text/plain", text)
				.file("uptag-b.bin", "application/octet-stream", binary).post("upload.jsp");

		// Group 1 is the file number, 2 the type, 3 the saved path (lazy up to the next ", N
		// bytes"), and 4 the size.
		Matcher m = Pattern.compile("File (\\d): (\\S+), saved as\\s+(.+?), (\\d+) bytes").matcher(page);
		assertTrue(page, m.find());
		assertEquals("1 text/plain " + text.length, m.group(1) + " " + m.group(2) + " " + m.group(4));
		assertArrayEquals(text, Files.readAllBytes(new File(m.group(3)).toPath()));
		assertEquals(new File(TMP, "uptag-a.txt").getCanonicalFile(), new File(m.group(3)).getCanonicalFile());
		assertTrue(page, m.find());
		assertEquals("2 application/octet-stream " + binary.length, m.group(1) + " " + m.group(2) + " " + m.group(4));
		assertArrayEquals(binary, Files.readAllBytes(new File(m.group(3)).toPath()));
		assertTrue(page, page.contains("Files: 2"));
		assertTrue(page, page.contains("Text: hello"));
	}

	@Test
	public void parseSetsFieldsSkipsEmptyFileInputsAndRunsTheBodyOncePerFile() throws Exception {
		// Two of the four file parts are empty and must produce no line. That leaves two file
		// lines and the summary: count 2, one=1, and two collected as [a, b] in posting order.
		String[] lines = file("", "application/octet-stream", new byte[0]).field("one", "1").field("two", "a")
				.file("uptag-p1.txt", "text/plain", bytes("x")).file("", "application/octet-stream", new byte[0])
				.field("two", "b").file("uptag-p2.txt", "text/plain", bytes("y")).post(save(TMP)).split("\n");

		assertEquals(3, lines.length);
		assertSaved(lines[0], 1, "text/plain", new File(TMP, "uptag-p1.txt"), bytes("x"));
		assertSaved(lines[1], 2, "text/plain", new File(TMP, "uptag-p2.txt"), bytes("y"));
		assertEquals("[2, 1, [a, b]]", lines[2]);
	}

	@Test
	public void getTypeGivesEachFileItsOwnTypeAndUndefinedWithoutOne() throws Exception {
		String[] lines = file("uptag-t1.png", "image/png", bytes("png")).file("uptag-t2", null, bytes("raw"))
				.post(save(TMP)).split("\n");

		assertSaved(lines[0], 1, "image/png", new File(TMP, "uptag-t1.png"), bytes("png"));
		// The second part was sent without a Content-Type header, and save.jsp prints "undefined"
		// for it.
		assertSaved(lines[1], 2, "undefined", new File(TMP, "uptag-t2"), bytes("raw"));
	}

	@Test
	public void saveFileKeepsEveryByteOfLongTextAndBinaryFiles() throws Exception {
		StringBuilder text = new StringBuilder();
		for (int i = 1; i <= 1000; i++)
			text.append(i).append('\n');
		// The fixed seed 1 makes the 300000 bytes the same on every run.
		byte[] binary = new byte[300000];
		new Random(1).nextBytes(binary);
		String[] lines = file("uptag-lines.txt", "text/plain", bytes(text.toString()))
				.file("uptag-random.bin", "application/octet-stream", binary).post(save(TMP)).split("\n");

		assertSaved(lines[0], 1, "text/plain", new File(TMP, "uptag-lines.txt"), bytes(text.toString()));
		assertSaved(lines[1], 2, "application/octet-stream", new File(TMP, "uptag-random.bin"), binary);
	}

	@Test
	public void saveFilePathIsADirectoryABareNameOrAFullPathAndNoneKeepsTheFileOffTheWeb() throws Exception {
		String line = file("uptag-dir.txt", "text/plain", bytes("dir")).post(save(TMP));
		assertSaved(line.split("\n")[0], 1, "text/plain", new File(TMP, "uptag-dir.txt"), bytes("dir"));

		// A bare name is saved beside the page. This path is relative to the working directory, so
		// it expects the tests to run from the project root.
		File besidePage = new File("src/test/webapp/uptag-bare.txt");
		try {
			line = new UploadIT().file("any.txt", "text/plain", bytes("bare")).post(save("uptag-bare.txt"));
			assertSaved(line.split("\n")[0], 1, "text/plain", besidePage, bytes("bare"));
		} finally {
			besidePage.delete();
		}

		// With no path parameter, the saved location is taken from field 2 of the output. The 404
		// on the next request shows the file is not served from the web root.
		File own = new File(new UploadIT().file("uptag-own.txt", "text/plain", bytes("own")).post("save.jsp").split("\\|")[2]);
		try {
			assertEquals("uptag-own.txt", own.getName());
			assertArrayEquals(bytes("own"), Files.readAllBytes(own.toPath()));
			assertEquals(404, ((HttpURLConnection) new URL("http://127.0.0.1:" + System.getProperty("it.port")
					+ "/uptag-own.txt").openConnection()).getResponseCode());
		} finally {
			own.delete();
		}

		File full = new File(TMP, "uptag-full.txt");
		line = new UploadIT().file("any.txt", "text/plain", bytes("full")).post(save(full.getPath()));
		assertSaved(line.split("\n")[0], 1, "text/plain", full, bytes("full"));
	}

	@Test
	public void saveFileKeepsNoMoreThanMaxSizeBytes() throws Exception {
		String[] lines = file("uptag-one.txt", "text/plain", bytes("0123456789"))
				.file("uptag-three.txt", "text/plain", bytes("line1\nline2\nline3\n"))
				.post(save(TMP + "&max=8")).split("\n");
		// With max=8, "0123456789" keeps "01234567". The three-line text keeps "line1\nli", which
		// is 5 + 1 + 2 bytes. The reported size is also 8.
		assertSaved(lines[0], 1, "text/plain", new File(TMP, "uptag-one.txt"), bytes("01234567"));
		assertSaved(lines[1], 2, "text/plain", new File(TMP, "uptag-three.txt"), bytes("line1\nli"));

		String line = new UploadIT().file("uptag-zero.txt", "text/plain", bytes("0123456789"))
				.post(save(TMP + "&max=0"));
		// With max=0, the file is still created, but it is empty and reported as 0 bytes.
		assertSaved(line.split("\n")[0], 1, "text/plain", new File(TMP, "uptag-zero.txt"), new byte[0]);
	}

	@Test
	public void saveFileFailsTwiceAndOutsideParse() throws Exception {
		String page = file("uptag-twice.txt", "text/plain", bytes("x")).post(save(TMP + "&twice"));
		// The "&twice" and "&outside" flags make save.jsp misuse the tag, and the check reads the
		// message from the error page.
		assertTrue(page, page.contains("Current file has been saved already"));

		page = new UploadIT().file("uptag-outside.txt", "text/plain", bytes("x")).post(save(TMP + "&outside"));
		assertTrue(page, page.contains("Could not find an ancestor parseTag"));
	}
}
