/*
 * Converts MML text to a map of parameters and escapes or unescapes the characters ',', '=' and
 * '|'. trans2Map splits on commas first and unescapes each value afterwards, so an escaped comma,
 * equals sign or bar inside a value survives the split.
 */
package com.ralreno.crmipd.inter.adapter.tcp;

import java.util.HashMap;
import java.util.Map;

public class TcpUtil {
    public TcpUtil() {
    }
    
    
    /**
     * 将mml格式化参数转换为映射表
     * @param mml
     * @return
     */
    public static Map trans2Map(String mml) {
        // Null or blank input gives null, not an empty map.
        if (mml == null || "".equals(mml.trim())) {
            return null;
        }
        Map temp = new HashMap();
        String[] items = mml.split(",");
        for (int i = 0; i < items.length; i++) {
            String item = items[i];
            int index = item.indexOf("=");
            // Items without '=' or with an empty name are skipped, and a repeated key keeps its
            // last value. Example: "A=1, B = x&#x2C;y" maps A to "1" and B to "x,y".
            if (index > 0) {
                String key = item.substring(0, index).trim();
                String value = item.substring(index + 1).trim();
                temp.put(key,unescape(value));
            }
        }
        return temp;
    }
    
    // 转义约定: , 对应 &#x2C;  = 对应 &#x3D;  | 对应 &#x7C;
    
    public static String unescape(String str) {
        StringBuffer buffer = new StringBuffer();
        int len = str.length();
        for (int index = 0; index < len; index++) {
            char c = str.charAt(index);
            if (c=='&') {
                // This check makes sure all six characters of an entity lie inside the string; an
                // '&' closer to the end is copied as it is.
                if (index < len -5) {
                    char two = str.charAt(index+1);
                    char three = str.charAt(index+2);
                    char four =  str.charAt(index+3);
                    char five = str.charAt(index+4);
                    char six = str.charAt(index+5);
                    // Only a lowercase 'x' is accepted while the hex letter may be either case, so
                    // "&#x2c;" is decoded but "&#X2C;" is not.
                    if (two=='#'&&three=='x'&&six==';') {
                        if (four=='2' && (five=='C' || five=='c')) {
                            buffer.append(",");
                            // Adding 5 here and 1 in the loop skips the whole six-character
                            // entity.
                            index = index + 5;
                        }else if (four=='3' && (five=='D' || five=='d')) {
                            buffer.append("=");
                            index = index + 5;
                        } else if(four=='7' && (five=='C' || five=='c')) {
                            buffer.append("|");
                            index = index + 5;
                        } else {
                            buffer.append(c);
                        }
                    } else {
                        buffer.append(c);
                    }
                }else {
                    buffer.append(c);
                }
            } else {
                buffer.append(c);
            }
        }
        return buffer.toString();
    }
    
    /**
     * The reverse of unescape for ',', '=' and '|'. For example "a,=" becomes "a&#x2C;&#x3D;". A
     * literal '&' is left as it is.
     */
    public static String escape(String str) {
        int len = str.length();
        // Each escaped character adds five characters, so the extra 64 covers about a dozen of
        // them before the buffer has to grow.
        StringBuffer buffer = new StringBuffer(len + 64);
        for (int index = 0; index < len; index++) {
            char c = str.charAt(index);
            switch (c) {
                case ',':
                    buffer.append("&#x2C;");
                    break;
                case '=':
                    buffer.append("&#x3D;");
                    break;
                case '|':
                    buffer.append("&#x7C;");
                    break;
                default:
                    buffer.append(c);
                    }
        }
        return buffer.toString();
    }
    

    public static void main(String[] args) {
        String k = "a&#x2C;&#x3D;&x&#x7e;";
        System.out.println(k);
        // Prints "a,=&x&#x7e;", because &#x7e; is not one of the three entities and is left as it
        // is.
        System.out.println(unescape(k));
        // Prints "a&#x2C;&#x3D;&x&#x7C;".
        System.out.println(escape("a,=&x|"));
    }
}
