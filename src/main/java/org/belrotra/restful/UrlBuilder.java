/*
 * Builds a URL from a base path extended by slash-joined segments and a list of URL-encoded query
 * parameters kept in insertion order.
 */
package org.belrotra.restful;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;

public class UrlBuilder {

    private ArrayList<String> params;
    private String basePath;

    private UrlBuilder() {
    }

    private UrlBuilder(String basePath) {
        this.basePath = basePath;
    }

    public static UrlBuilder create(String basePath) {
        return new UrlBuilder(basePath);
    }

    public String build() {
        // With no parameters the base path is returned unchanged, which is null if no base was
        // set.
        if (params == null || params.size() == 0) {
            return basePath;
        }

        StringBuffer buffer = new StringBuffer();

        // Append the base URL first.

        if (basePath != null) {
            buffer.append(basePath);
        }

        for (int i = 0; i < params.size(); i++) {
            // The first parameter is joined with '?' unless the base already has a query, then
            // '&'; without a base no separator is written, e.g. base /r plus a=1 and b gives
            // /r?a=1&b.
            if (i == 0) {
                if (basePath != null) {
                    if (basePath.indexOf('?') == -1) {
                        buffer.append('?');
                    } else {
                        buffer.append('&');
                    }
                }
            } else {
                buffer.append('&');
            }
            buffer.append(params.get(i));
        }
        return buffer.toString();
    }

    public UrlBuilder addParam(String key, Object value) {
        try {
            if (params == null) {
                params = new ArrayList<>();
            }

            // Key and value use the platform default charset, with spaces as '+', e.g. key "a b"
            // and value 1 give a+b=1; a null value adds only the encoded key.
            String encoding = Charset.defaultCharset().name();
            if (value == null) {
                params.add(URLEncoder.encode(key, encoding));
                return this;
            }

            params.add(URLEncoder.encode(key, encoding) + "=" +
                    URLEncoder.encode(String.valueOf(value), encoding));
            return this;
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    public UrlBuilder appendPath(String path) {
        if (basePath != null) {
            // Joins with a single '/' regardless of slashes already present.
            basePath = basePath + "/" + path;
        } else {
            basePath = path;
        }
        return this;
    }
}
