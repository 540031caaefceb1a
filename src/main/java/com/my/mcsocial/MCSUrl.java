/*
 * Builds a URL string from a base address and name/value query parameters. Callers add parameters
 * in order through chained addParam calls, and build URL-encodes each name and value and appends
 * them after the base.
 */
package com.my.mcsocial;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

class MCSUrl {

    private final String mBaseAddress;
    private final List<Parameter> mParams;

    class Parameter {
        String name;
        String value;

        Parameter(String name, String value) {
            this.name = name;
            this.value = value;
        }
    }

    MCSUrl(String baseAddress) {
        mBaseAddress = baseAddress;
        mParams = new ArrayList<Parameter>();
    }

    MCSUrl addParam(String name, String value) {
        mParams.add(new Parameter(name, value));
        return this;
    }

    /**
     * Returns the backing list itself, so changes made through it alter what build produces.
     */
    List<Parameter> getAllParams() {
        return mParams;
    }

    String build() {
        StringBuilder builder = new StringBuilder();
        builder.append(mBaseAddress);
        String separator = "?";
        for (Parameter p : mParams) {
            builder.append(separator); separator = "&";
            builder.append(URLEncoder.encode(p.name));
            builder.append("=");
            builder.append(URLEncoder.encode(p.value));
        }
        return builder.toString();
    }

    @Override
    public String toString() {
        return build();
    }
}
