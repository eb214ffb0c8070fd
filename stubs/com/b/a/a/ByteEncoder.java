// Stand-in for the redeem-code SDK's request library: string to bytes for a body.
package com.b.a.a;

import java.nio.charset.StandardCharsets;

public final class ByteEncoder {
	public static byte[] encode(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}
}
