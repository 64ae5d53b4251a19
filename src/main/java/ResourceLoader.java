import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public final class ResourceLoader {
	private static int noResource = -1;

	public static byte[] loadResource(int id) {
		if (id == noResource) {
			System.out.println("Attempt to load unbundled resource");
			return null;
		}

		// For example id 65 gives file 65 and pak 0, so "65.res" is read.
		int fileId = id & 0xFFFF;
		int pakId = (id >> 16) & 0xFFFF;

		try {
			if (pakId == 0) {
				return readResource(String.valueOf(fileId) + ".res", true);
			}
		} catch (Exception e) {
			System.out.println("Error loading fileID: " + fileId + ", PAK: " + pakId);
			e.printStackTrace();
		}

		return null;
	}

	public static byte[] loadResource(String path) {
		return readResource(path, false);
	}

	private static byte[] readResource(String path, boolean skipDescriptor) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// A missing resource gives a null stream, which throws below and ends in the catch,
			// returning null.
			InputStream in = Game.midlet.getClass().getResourceAsStream("/" + path);

			// bundled resources start with a 4-byte header
			if (skipDescriptor) {
				in.skip(4);
			}

			int b;

			while ((b = in.read()) != -1) {
				out.write(b);
			}

			in.close();

			return out.toByteArray();
		} catch (Exception ex) {
			System.out.println("getResourceFromJar(" + path + ") - Failed to load resource");
			ex.printStackTrace();
		}

		return null;
	}
}
