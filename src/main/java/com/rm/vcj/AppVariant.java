/*
 * Lists app variants; FileInfo lowercases each name to build file-matching patterns.
 */
package com.rm.vcj;

public enum AppVariant {
	VEX123("123"),
	IQ("IQ"),
	GO("GO"),
	V5("V5");
	
	private String name;
	
	private AppVariant(String name){
		this.name = name;
	}

	public String getName() {
		return name;
	}

}
