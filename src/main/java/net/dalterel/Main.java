/*
 * Stores a text private key on a raw USB device and reads it back. The key is encrypted with AES
 * under a passphrase-derived key, and the ciphertext is written at a byte position chosen by a
 * random generator seeded with the device serial number. Devices and serials are found by running
 * platform tools (wmic on Windows, system_profiler on macOS, lsblk otherwise) and parsing their
 * text output into (device path, serial or name) pairs. Raw reads and writes go through an
 * external dd process. Writing and reading must derive the same serial so that both compute the
 * same offset.
 */
package net.dalterel;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Locale;

import javafx.util.Pair;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Main {

	/**
	 * Dispatches on the first argument: "list", "write <keyFile> <passphrase> <device>" or "read
	 * <passphrase>"; any other argument set does nothing.
	 */
	public static void main(String args[]){
		if (args.length>=1 && args[0].equals("list")) {
			listUSB();
		} else if (args.length>=4 && args[0].equals("write")) {
			writePrivateKey(args[1], args[2], args[3]);
		} else if (args.length>=2 && args[0].equals("read")) {
			readPrivateKey(args[1]);
		}
	}



	/**
	 * Prints removable drives; unlike getUSBs it shows a model (Windows) or media name (macOS)
	 * next to each device path.
	 */
	public static void listUSB() {
		Process p = null;
		String os = getOperatingSystem();
		try {
			if (os.equals("windows")) {
				p = Runtime.getRuntime().exec("wmic diskdrive WHERE MediaType=\"Removable Media\" GET DeviceID, Model");
				BufferedReader input = new BufferedReader(new InputStreamReader(p.getInputStream()));
				BufferedReader error = new BufferedReader(new InputStreamReader(p.getErrorStream()));

				String line = null;
				if (os.equals("windows")) {
					// Discards the wmic header row so only data rows are printed.
					line = input.readLine();
				}
				while ((line=input.readLine())!=null) {
					if (line.length()>0) System.out.println(line);
				}

				while ((line=error.readLine())!=null) {
					System.err.println(line);
				}

				p.waitFor();
			} else if (os.equals("mac")) {
				p = Runtime.getRuntime().exec("system_profiler SPUSBDataType");
				BufferedReader input = new BufferedReader(new InputStreamReader(p.getInputStream()));
				BufferedReader error = new BufferedReader(new InputStreamReader(p.getErrorStream()));
				
				List<Pair<String, String>> USBs = new ArrayList<Pair<String, String>>();
				macGetUSBsWithName(input, USBs);
				for (Pair<String,String> pair : USBs) {
					System.out.println(pair.getKey() + " " + pair.getValue());
				}
			} else {
				for (Pair<String,String> pair : getUSBs()) {
					System.out.println(pair.getKey());
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Tries every detected device in turn and stops at the first one whose read and decrypt
	 * succeed. The per-device overload catches its own errors and returns false, so a failing
	 * device just moves on to the next.
	 */
	public static boolean readPrivateKey(String passPhrase) {
		try {
			List<Pair<String,String>> USBs = getUSBs();
			for (Pair<String,String> usb : USBs ) {
				if (readPrivateKey(passPhrase, usb.getKey(), usb.getValue())) return true;
			}
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} catch (InterruptedException e) {
			e.printStackTrace();
			return false;
		}
	}


	/**
	 * Classifies os.name by substring; "mac"/"darwin" is tested before "win" because "darwin"
	 * contains "win".
	 */
	public static String getOperatingSystem() {
		String OS = System.getProperty("os.name", "generic").toLowerCase(Locale.ENGLISH);
		if ((OS.indexOf("mac") >= 0) || (OS.indexOf("darwin") >= 0)) {
			return "mac";
		} else if (OS.indexOf("win") >= 0) {
			return "windows";
		} else if (OS.indexOf("nux") >= 0) {
			return "linux";
		} else {
			return "other";
		}
	}

	/**
	 * SHA-1 gives 20 bytes, truncated to 16, so the passphrase always yields an AES-128 key.
	 */
	private static SecretKeySpec setKey(String myKey) throws UnsupportedEncodingException, NoSuchAlgorithmException {
		MessageDigest sha = null;
		byte[] key;
		key = myKey.getBytes("UTF-8");
		sha = MessageDigest.getInstance("SHA-1");
		key = sha.digest(key);
		key = Arrays.copyOf(key, 16);
		SecretKeySpec secretKey = new SecretKeySpec(key, "AES");
		return secretKey;
	}

	public static String encrypt(String strToEncrypt, String secret)
			throws UnsupportedEncodingException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
		SecretKeySpec secretKey = setKey(secret);
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		SecureRandom randomSecureRandom = SecureRandom.getInstance("SHA1PRNG");
		// The IV is one cipher block (16 bytes for AES) of fresh random data, so encrypting the
		// same key twice gives different output.
		byte[] iv = new byte[cipher.getBlockSize()];
		randomSecureRandom.nextBytes(iv);
		IvParameterSpec ivParams = new IvParameterSpec(iv);
		cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivParams);

		String ivStr = Base64.getEncoder().encodeToString(iv);
		String encrypted = Base64.getEncoder().encodeToString(cipher.doFinal(strToEncrypt.getBytes("UTF-8")));

		// Layout: <ivLength>/<iv><dataLength>/<data>
		return ivStr.length() + "/"+ ivStr + encrypted.length() + "/" + encrypted;
	}

	/**
	 * Parses the length-prefixed layout built by encrypt. For a 16-byte IV and 32-byte ciphertext
	 * the input is "24/" + 24 Base64 chars + "44/" + 44 Base64 chars; each number says how many
	 * characters to take after its slash. A string without '/' is rejected up front.
	 */
	public static String decrypt(String strToDecryptWithIVAndLength, String secret) throws Exception {

		int index = strToDecryptWithIVAndLength.indexOf('/');
		if (index<0) throw new Exception("Nothing to decrypt");
		int length = Integer.parseInt(strToDecryptWithIVAndLength.substring(0,index));
		String strToDecryptWithIv = strToDecryptWithIVAndLength.substring(index+1);
		String ivStr = strToDecryptWithIv.substring(0, length);
		String strToDecrypt = strToDecryptWithIv.substring(length);
		index = strToDecrypt.indexOf('/');
		int strLength = Integer.parseInt(strToDecrypt.substring(0, index));
		String strToDecryptWithoutLength = strToDecrypt.substring(index+1);
		String strToDecryptPure = strToDecryptWithoutLength.substring(0,strLength);

		SecretKeySpec secretKey = setKey(secret);
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
		IvParameterSpec ivParams = new IvParameterSpec(Base64.getDecoder().decode(ivStr));
		cipher.init(Cipher.DECRYPT_MODE, secretKey, ivParams);
		return new String(cipher.doFinal(Base64.getDecoder().decode(strToDecryptPure)));
	}

	public static void writePrivateKey(String privateKeyPath, String passPhrase, String device) {
		try {
			// The same serial must come back at read time, or the offset and so the stored data
			// will not be found.
			String serialNumber = getSerialNumber(device).trim();
			// The write position is derived from the device serial number
			SecureRandom sr = SecureRandom.getInstance("SHA1PRNG");
			// Seeding SHA1PRNG before its first output makes the sequence depend only on the seed,
			// so write and read get the same offset in 0..499999.
			sr.setSeed(serialNumber.getBytes("UTF-8"));
			int offset = sr.nextInt(500000);
			String privateKey = readKeyFromFile(privateKeyPath);
			String encrypted = encrypt(privateKey, passPhrase);
			String os = getOperatingSystem();
			Process p = null;
			if (os.equals("windows")) {
				p = Runtime.getRuntime().exec("ddrelease64.exe of=" + device);
			} else {
				p = Runtime.getRuntime().exec("dd of="+device);
			}
			BufferedWriter output = new BufferedWriter(new OutputStreamWriter(p.getOutputStream()));
			// Writes 512*1024+offset-1 zero bytes (the loop starts at 1), so the ciphertext begins
			// at that byte index; the read side skips exactly the same count.
			for (int i = 1; i < 512 * 1024 + offset; i++) {
				output.write(0);
			}

			output.write(encrypted);
			// The zero terminator is where the reader stops collecting ciphertext bytes.
			output.write(0);

			// Pads with zeros after the terminator up to the loop bound.
			for (int i = offset + encrypted.length(); i < 512 * 1024 - 1; i++) {
				output.write(0);
			}
			output.flush();
			output.close();
			p.waitFor();
			p.destroy();
			System.out.println("Ok");
		} catch (Exception e) {
			e.printStackTrace(System.err);
		}
	}

	/**
	 * On Windows the serial passed in is replaced by a wmic lookup, because getUSBs leaves serials
	 * empty there.
	 */
	public static boolean readPrivateKey(String passPhrase, String device, String serialNumber) {
		try {
			String os = getOperatingSystem();
			if (os.equals("windows")) {
				serialNumber = getSerialNumber(device);
			}
			SecureRandom sr = SecureRandom.getInstance("SHA1PRNG");
			sr.setSeed(serialNumber.trim().getBytes("UTF-8"));
			int offset = sr.nextInt(500000);

			Process p = null;
			if (os.equals("windows")) {
				p = Runtime.getRuntime().exec("ddrelease64.exe if=" + device + " bs=1M count=1");
			} else {
				// One 1 MiB block covers every possible position: the largest start is
				// 524287+499999 = 1024286, below 1048576.
				p = Runtime.getRuntime().exec("dd if=" + device + " bs=1M count=1");
			}

			BufferedReader input = new BufferedReader(new InputStreamReader(p.getInputStream()));
			BufferedReader error = new BufferedReader(new InputStreamReader(p.getErrorStream()));

			// Each zero byte and each ASCII character of the stored text decode to one char, so
			// skipping chars here matches the bytes written before the ciphertext.
			for (int i = 1; i < 512 * 1024 + offset; i++) {
				input.read();
			}
			List<Byte> bytes = new ArrayList<Byte>();
			int r;
			// Collects bytes until the zero terminator or end of stream.
			while ((r = input.read())!=0 && r!=-1) {
				bytes.add((byte)r);
			}
			byte byteArray[] = new byte[bytes.size()];
			for (int i = 0; i < bytes.size(); i++) byteArray[i] = bytes.get(i);
			String line = null;
			// Drains the remaining output so the dd process is not left blocked on a full pipe.
			while ((line = input.readLine()) != null) {
			}

			line = "";
			while ((line = error.readLine()) != null) {
				System.err.println(line);
			}

			// A wrong passphrase or wrong offset usually makes decrypt throw, which is caught
			// below and reported as false.
			System.out.println(decrypt(new String(byteArray), passPhrase));
			while ((line = input.readLine())!=null) {}
			while ((line = error.readLine())!=null) {
				System.err.println(line);
			}

			return true;

		} catch (Exception e) {
			e.printStackTrace(System.err);
			return false;
		}
	}

	public static String getSerialNumber(String device) throws IOException, InterruptedException {
		Process p = null;
		String os = getOperatingSystem();
		String serialNumber="";
		if (os.equals("windows")) {
			// Backslashes are doubled for the WQL string literal, so a path like
			// \\.\PHYSICALDRIVE1 has each backslash escaped.
			p = Runtime.getRuntime().exec("wmic diskdrive WHERE DEVICEID=\"" + device.replaceAll("\\\\", "\\\\\\\\") + "\" GET SerialNumber");
			BufferedReader input = new BufferedReader(new InputStreamReader(p.getInputStream()));
			BufferedReader error = new BufferedReader(new InputStreamReader(p.getErrorStream()));
			// Skips the header row; the last non-empty row after it is kept as the serial.
			String line = input.readLine();

			while ((line = input.readLine()) != null) {
				if (line.length() > 0) serialNumber = line;
			}

			while ((line = error.readLine()) != null) {
				System.err.println(line);
			}
		} else {
			// Elsewhere the serial comes from the pair list; if several entries match, the last
			// one wins, and no match leaves "".
			List<Pair<String, String>> USBs = Main.getUSBs();
			for (Pair<String, String> pair : USBs) {
				if (pair.getKey().equals(device)) {
					serialNumber = pair.getValue();
				}
			}
		}
		return serialNumber==null?"":serialNumber;
	}

	public static String readKeyFromFile(String filePath) throws IOException {
		File file = new File(filePath);
		String result = "";
		String st;
		try (BufferedReader br = new BufferedReader(new FileReader(file))) {
			while ((st = br.readLine()) != null)
				result += "\n"+st;
		}
		// Drops the leading newline added before the first line. The trailing newline of the file
		// is not kept, and an empty file makes substring(1) throw.
		return result.substring(1);
	}


	/**
	 * Returns (device path, serial) pairs; only the macOS parser fills in serials, other platforms
	 * give "".
	 */
	public static List<Pair<String, String>> getUSBs() throws IOException, InterruptedException {
		List<Pair<String,String>> USBs = new ArrayList<Pair<String, String>>();
		Process p = null;
		String os = getOperatingSystem();
		if (os.equals("windows")) {
			p = Runtime.getRuntime().exec("wmic diskdrive WHERE MediaType=\"Removable Media\" GET DeviceID");
		} else if (os.equals("mac")) {
			p = Runtime.getRuntime().exec("system_profiler SPUSBDataType");
		} else {
			p = Runtime.getRuntime().exec("lsblk");
		}
		BufferedReader input = new BufferedReader(new InputStreamReader(p.getInputStream()));
		BufferedReader error = new BufferedReader(new InputStreamReader(p.getErrorStream()));
		
		String line = null;
		if (os.equals("windows")) {
			line = input.readLine();
		}
		if (os.equals("mac")) {
			// The macOS parser reads the stream to its end, so the loop below finds nothing more.
			macGetUSBs(input, USBs);
		}
		while ((line=input.readLine())!=null) {
			line = line.trim();
			if (line.length()>0) {
				if (os.equals("windows")) {
					USBs.add(new Pair<String, String>(line,""));
				} else if (line.contains("disk")) {
					USBs.add(new Pair<String, String>("/dev/"+line.split("\\s")[0],""));
				}
			}
		}

		while ((line=error.readLine())!=null) {
			System.err.println(line);
		}

		p.destroy();
		return USBs;
	}
	
	/**
	 * Treats each blank line as the end of a block. A block with a "BSD Name:" line adds one pair,
	 * then the method recurses with fresh locals for the next block. The third whitespace token is
	 * taken, e.g. "Serial Number: ABC123" gives "ABC123".
	 */
	public static void macGetUSBs(BufferedReader input, List<Pair<String, String>> USBs)  throws IOException {
		String line = null;
		String bsdName=null;
		String serialNumber=null;
		while ((line=input.readLine())!=null) {
			line = line.trim();
			if (line.length()>0) {
				if (line.startsWith("Serial Number:")) {
					String[] splitted = line.split("\\s");
					if (splitted.length>2) serialNumber = splitted[2];
				}
				
				if (line.startsWith("BSD Name:")) {
					String[] splitted = line.split("\\s");
					if (splitted.length>2) bsdName = splitted[2];
				}
			} else {
				if (bsdName!=null) {
					if (serialNumber==null) serialNumber="";
					USBs.add(new Pair<String, String>("/dev/"+bsdName, serialNumber));
				}
				Main.macGetUSBs(input, USBs);
				return;
			}
		}
		// Handles the last block when the output ends without a blank line.
		if (bsdName!=null) {
			if (serialNumber==null) serialNumber="";
			USBs.add(new Pair<String, String>("/dev/"+bsdName, serialNumber));
		}
	}
	
	/**
	 * Same block parsing as macGetUSBs, but the value is the non-empty line right after a "Media:"
	 * line, defaulting to "No Name".
	 */
	public static void macGetUSBsWithName(BufferedReader input, List<Pair<String, String>> USBs)  throws IOException {
		String line = null;
		String bsdName=null;
		String name=null;
		boolean mediaLine=false;
		while ((line=input.readLine())!=null) {
			line = line.trim();
			if (line.length()>0) {
				if (mediaLine) {
					name = line;
				}
				if (line.startsWith("BSD Name:")) {
					String[] splitted = line.split("\\s");
					if (splitted.length>2) bsdName = splitted[2];
				}
				if (line.startsWith("Media:")) {
					// The flag is set only after the name check, so it is the following line that
					// becomes the name.
					mediaLine = true;
				} else {
					mediaLine = false;
				}
			} else {
				if (bsdName!=null) {
					if (name==null) name="No Name";
					USBs.add(new Pair<String, String>("/dev/"+bsdName, name));
				}
				Main.macGetUSBsWithName(input, USBs);
				return;
			}
		}
		if (bsdName!=null) {
			if (name==null) name="No Name";
			USBs.add(new Pair<String, String>("/dev/"+bsdName, name));
		}
	}

}
