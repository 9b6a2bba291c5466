package net.dalterel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javafx.util.Pair;

import org.junit.jupiter.api.Test;

// Runs with surefire's PATH (stubs/lsblk first) and USB_STICKS, a plain file standing in for the stick.
public class MainTest {

	static final File STICK = new File(System.getenv("USB_STICKS"));
	static final String KEY = "-----BEGIN PRIVATE KEY-----\nMIIBVQIBADANBgkqhkiG9w0BAQEFAASCAT8w\n-----END PRIVATE KEY-----\n";

	static String out(Runnable r) {
		PrintStream old = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes, true));
		try {
			r.run();
		} finally {
			System.setOut(old);
		}
		return bytes.toString();
	}

	static void writeKey(String passPhrase) throws Exception {
		File key = File.createTempFile("key", ".pem");
		Files.writeString(key.toPath(), KEY);
		assertEquals("Ok\n", out(() -> Main.writePrivateKey(key.getPath(), passPhrase, STICK.getPath())));
		assertEquals(1024 * 1024 - 1, STICK.length());
	}

	@Test
	void readFindsTheKeyThatWritePutOnTheStick() throws Exception {
		writeKey("secret");
		boolean[] found = new boolean[1];
		assertEquals(KEY, out(() -> found[0] = Main.readPrivateKey("secret")));
		assertTrue(found[0]);
	}

	@Test
	void readWithoutTheKeyPrintsNothing() throws Exception {
		writeKey("secret");
		assertFalse(out(() -> Main.readPrivateKey("wrong")).contains("MIIBVQ"));

		Files.write(STICK.toPath(), new byte[1024 * 1024]);
		boolean[] found = new boolean[] {true};
		assertEquals("", out(() -> found[0] = Main.readPrivateKey("secret")));
		assertFalse(found[0]);
	}

	@Test
	void listPrintsThePathOfTheStick() throws Exception {
		Files.write(STICK.toPath(), new byte[0]);
		String[] lines = out(Main::listUSB).split("\n");
		assertEquals(1, lines.length);
		assertTrue(Files.isSameFile(STICK.toPath(), new File(lines[0]).toPath()));
	}

	@Test
	void macParsingPairsEachBlocksBsdNameWithItsSerialOrName() throws Exception {
		String text = "Serial Number: A1B2\nBSD Name: disk2\n\nBSD Name: disk3\nMedia:\nKingston\n\nSerial Number: C3D4\n\nBSD Name: disk4\n";
		List<Pair<String, String>> usbs = new ArrayList<Pair<String, String>>();
		Main.macGetUSBs(new BufferedReader(new StringReader(text)), usbs);
		assertEquals(List.of(new Pair<String, String>("/dev/disk2", "A1B2"), new Pair<String, String>("/dev/disk3", ""), new Pair<String, String>("/dev/disk4", "")), usbs);

		usbs.clear();
		Main.macGetUSBsWithName(new BufferedReader(new StringReader(text)), usbs);
		assertEquals(List.of(new Pair<String, String>("/dev/disk2", "No Name"), new Pair<String, String>("/dev/disk3", "Kingston"), new Pair<String, String>("/dev/disk4", "No Name")), usbs);
	}
}
