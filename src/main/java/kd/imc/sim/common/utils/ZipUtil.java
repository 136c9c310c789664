/*
 * Gzip-compresses a string into bytes using a named charset, and decompresses such bytes back into
 * a string. Both methods return null for null input and for any exception thrown inside them.
 */
package kd.imc.sim.common.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class ZipUtil {

	public static byte[] gzipStr(String str, String encoding) {
		if (str == null) {
			return null;
		}
		try (ByteArrayOutputStream bos = new ByteArrayOutputStream();
			 GZIPOutputStream gzos = new GZIPOutputStream(bos);) {
			gzos.write(str.getBytes(encoding));
			// finish writes the gzip trailer before the buffer is read; without it the returned
			// bytes would be incomplete.
			gzos.finish();
			gzos.flush();
			return bos.toByteArray();
		} catch (Exception e) {

		}
		return null;
	}

	public static String gunzipStr(byte[] content, String encoding) {
		if (content == null) {
			return null;
		}
		try (ByteArrayOutputStream bos = new ByteArrayOutputStream();
			 ByteArrayInputStream bis = new ByteArrayInputStream(content);
			 GZIPInputStream gzis = new GZIPInputStream(bis);) {
			byte[] buffer = new byte[1024];
			int i;
			// Decompressed data is copied in 1024-byte chunks until read returns -1.
			while ((i = gzis.read(buffer)) != -1) {
				bos.write(buffer, 0, i);
			}
			return bos.toString(encoding);
		} catch (Exception e) {

		}
		return null;
	}

}
