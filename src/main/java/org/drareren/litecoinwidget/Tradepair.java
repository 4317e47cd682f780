/*
 * Holds a pair of lowercase codes, built from two strings or from one "from_to" string, and
 * toString prints it back in that underscore form.
 */
package org.drareren.litecoinwidget;

public class Tradepair {
    private String m_tfrom; // trade from
    private String m_tto;   // trade to

    public Tradepair(String tfrom, String tto) {
    	this.m_tfrom = tfrom.toLowerCase();
    	this.m_tto = tto.toLowerCase();
    }

    public Tradepair(String tfrom_tto) {
    	// Only exactly two parts are accepted: "LTC_USD" gives ltc and usd, while "ltc", "a_b_c"
    	// or "ltc_" set both sides to "???".
    	String[] split = tfrom_tto.split("_");
    	if (split.length == 2) {
	    	this.m_tfrom = split[0].toLowerCase();
	    	this.m_tto = split[1].toLowerCase();
    	} else {
    		this.m_tfrom = "???";
    		this.m_tto = "???";
    	}
    }

    public String tfrom() {
    	return this.m_tfrom;
    }

    public String tto() {
    	return this.m_tto;
    }

    @Override
    public String toString() {
    	return m_tfrom + "_" + m_tto;
    }
}
