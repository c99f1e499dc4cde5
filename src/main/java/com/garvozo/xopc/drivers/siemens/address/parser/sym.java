package com.garvozo.xopc.drivers.siemens.address.parser;

public class sym {

    /** terminal {@code AREA}, id: {@code 2} */
    public static final int AREA = 2;


    /** terminal {@code COLUMN}, id: {@code 9} */
    public static final int COLUMN = 9;


    /** terminal {@code DBAREA}, id: {@code 3} */
    public static final int DBAREA = 3;


    /** terminal {@code ADDRESSDIGIT}, id: {@code 6} */
    public static final int ADDRESSDIGIT = 6;


    /** terminal {@code ROW}, id: {@code 8} */
    public static final int ROW = 8;


    /** terminal {@code error}, id: {@code 1} */
    public static final int error = 1;


    /** terminal {@code DATATYPELETTER}, id: {@code 4} */
    public static final int DATATYPELETTER = 4;


    /** terminal {@code BLOCKNUMBER}, id: {@code 5} */
    public static final int BLOCKNUMBER = 5;


    /** terminal {@code EOF}, id: {@code 0} */
    public static final int EOF = 0;




    /** terminal {@code BITDIGIT}, id: {@code 7} */
    public static final int BITDIGIT = 7;



}
