/*
 * Holds the body, last-modified value and status code of one HTTP response; they are set once in
 * the constructor and read back through getters.
 */
package org.drareren.litecoinwidget;

public class MyHttpResponse {
    private String m_response_string;
    private long m_last_modified;
    private int m_response_code;

    public MyHttpResponse (String response_string, long last_modified, int response_code) {
    	m_response_string = response_string;
    	m_last_modified = last_modified;
    	m_response_code = response_code;
    }

	public String getResponseString() {
		return m_response_string;
	}

	public long getLastModified() {
		return m_last_modified;
	}

	public int getResponseCode() {
		return m_response_code;
	}
}
