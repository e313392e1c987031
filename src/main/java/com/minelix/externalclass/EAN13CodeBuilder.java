package com.minelix.externalclass;

public class EAN13CodeBuilder {
	public EAN13CodeBuilder(String code) { }
	public String getCode() { return ""; }
}
