/*
 * Holds request parameters sorted by key and signs them. getSignedQuery joins the percent-encoded
 * pairs in key order and takes an MD5 hex digest of that string followed by the API key.
 * appendToUri writes the pairs plus that digest, as "sign", into a Uri.Builder. TreeMap orders
 * keys by case-sensitive String comparison, so insertion order does not affect the signature.
 */
package com.obratix.android.api;

import android.net.Uri;

import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class ObraTixHttpQueryMap extends TreeMap<String, String> {

    private static final long serialVersionUID = 1571914964755678685L;

    /**
     * 请按RFC3986对URL中的一些特殊字符进行编码，下面是经过UrlEncode的URI再转换的<br />
     * "+" ==> "%20"<br />
     * "*" ==> "%2A"<br />
     * "%7E" ==> "~"<br />
     * "!" ==> "%21"<br />
     * "(" ==> "%28"<br />
     * ")" ==> "%29"<br />
     * "'" ==> "%27"
     *
     * @param source 经UrlEncoder后的字符串
     * @return URI
     */
    private String encodeRfc3986(String source) {

        // Expects text already form-encoded by URLEncoder. For example, "a b*" encodes to "a+b*"
        // and then becomes "a%20b%2A".
        String after = source.replace("+", "%20");
        after = after.replace("*", "%2A");
        after = after.replace("%7E", "~");
        after = after.replace("!", "%21");
        after = after.replace("(", "%28");
        after = after.replace(")", "%29");
        after = after.replace("'", "%27");
        return after;
    }

    public void appendToUri(Uri.Builder builder, String apiKey) {

        // Computed before "sign" is added, so the signature covers only this map's entries.
        SignedQuery signed = getSignedQuery(apiKey);
        for (Map.Entry<String, String> entry : this.entrySet()) {
            builder.appendQueryParameter(entry.getKey(), entry.getValue());
        }
        builder.appendQueryParameter("sign", signed.signature);
        // Re-escapes the builder's whole encoded query, including any parameters it already held,
        // with the same substitutions used for the signed string.
        builder.encodedQuery(encodeRfc3986(builder.build().getEncodedQuery()));
    }

    public SignedQuery getSignedQuery(String apiKey) {

        try {
            SignedQuery signed = new SignedQuery();

            StringBuilder query = new StringBuilder();
            for (Map.Entry<String, String> entry : this.entrySet()) {
                String key = entry.getKey();
                String value = URLEncoder.encode(entry.getValue(), "UTF-8");
                value = encodeRfc3986(value);
                query.append(key.toLowerCase(Locale.US)).append('=').append(value).append('&');
            }
            // Drops the trailing '&'. An empty map leaves the query empty, so the digest covers
            // the API key alone.
            int length = query.length();
            if (length > 0) {
                query.deleteCharAt(length - 1);
            }
            signed.query = query.toString();

            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.reset();
            md5.update(signed.query.getBytes("UTF-8"));

            // A second update hashes the query and the key joined with no separator.
            md5.update(apiKey.getBytes("UTF-8"));
            StringBuffer hex = new StringBuffer();
            byte[] raw = md5.digest();
            for (byte b : raw) {
                // Masks the signed byte to 0..255 and pads values below 0x10, so -1 gives "ff" and
                // 10 gives "0a". Each byte yields two digits, 32 in all.
                int bx = b & 0xFF;
                if (bx < 0x10) {
                    hex.append('0');
                }
                hex.append(Integer.toHexString(bx));
            }
            signed.signature = hex.toString().toLowerCase(Locale.US);
            return signed;
        } catch (Throwable t) {
            throw rethrowUnchecked(t);
        }
    }

    // Rethrows any throwable without wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site and the cast is erased, so the
        // original checked throwable escapes unchanged. The RuntimeException return type lets
        // callers write throw, so the compiler sees that path end.
        throw (T) thrown;
    }

    private static class SignedQuery {

        String query;

        String signature;
    }
}
