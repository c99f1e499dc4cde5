/*
 * Lists the S7 data types with the code used in address text and the OPC UA built-in type each
 * maps to, and looks a type up by its code.
 */
package com.garvozo.xopc.drivers.siemens.address;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.milo.opcua.stack.core.BuiltinDataType;

public enum S7DataType {

	// @formatter:off
	BIT     (  "X", BuiltinDataType.Boolean  ),
	BYTE    (  "B", BuiltinDataType.Byte  ),
	CHAR    (  "C", BuiltinDataType.SByte  ),
	WORD    (  "W", BuiltinDataType.UInt16  ),
	INT     (  "I", BuiltinDataType.Int16 ),
	DWORD   (  "D", BuiltinDataType.UInt32  ),
	DINT    ( "DI", BuiltinDataType.Int32  ),
	REAL    ("REAL", BuiltinDataType.Float  ),
	STRING  ("STRING", BuiltinDataType.String);
	// @formatter:on


	private String code;
	private BuiltinDataType type;

	S7DataType(String code, BuiltinDataType type) {
		this.code = code;
		this.type = type;
	}

	public String getCode() {
		return this.code;
	}

	public BuiltinDataType getDataType() {
		return this.type;
	}

	/**
	 * Code-to-type map, filled on the first fromString call and only read or written inside the
	 * class lock.
	 */
	private static Map<String, S7DataType> stringMap;

	public static S7DataType fromString(String s) {
		S7DataType type;
		synchronized (S7DataType.class) {
			if (stringMap == null) {
				stringMap = new HashMap<String, S7DataType>();
				for (S7DataType dataType : S7DataType.values()) {
					stringMap.put(dataType.getCode(), dataType);
				}
			}

			// The lookup ignores case, so "di" gives DINT; an unknown code gives null, and a null
			// string throws NullPointerException.
			type = stringMap.get(s.toUpperCase());
		}
		return type;
	}
}
