/*
 * Reads a text file and removes line breaks from the text inside the first SignatureValue element,
 * then inside the first X509Certificate element. It prints the elapsed milliseconds and then the
 * result. Both passes work on the raw string with a regular expression, not on a parsed document.
 */
package org.brirotra.dsa.tests;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TestMest {

	public static void main(String[] args) throws IOException {
		
		
		String str = 
"<tagmag><SignatureValue>на баба ти фърчилотоX8y10AyEu2zOX7zIpKwFJ/VlO/9fAwj4HSdiQj4aSHuqSB+I18T/d0/+IO8T5OCSHQ0huo2lehNZ\n"+
"a8P0HC7O5iVQlrF8nfj0BCpQij8vNxBT06jM8iCs+DyZWkVdp98nRqSp/2QMmwLInvxbSH/1qjzR\n"+
"DRwl8zGsVZcXK48WRwTUVbRWq+MPhhBp4+fDbZxGn92hkXrjmyRTnfanz95pccFMpCodRKLROqUf\n"+
"+yyNwseq8YexbxDB06xC2PYNJvIViFDIJgshlm3xI45bHksrmMZeorfzWjQzcWviS+5AUJzp1qBX\n"+
"kpLc/UgfPXu/PBpgMBXT64bMIdATUO/q3H3oxQ==</SignatureValue>\n"+
"</tagmag>на баба ти фърчилото";

		// The inline sample above is overwritten here, so only the file content is processed.
		str = readFile("c:/testmest.txt");
		Date start = new Date();
		str = removeLineBreaksInsideTag2(str, "SignatureValue");
		str = removeLineBreaksInsideTag2(str, "X509Certificate");
		System.out.println("\n\n\n\n" + (new Date().getTime() - start.getTime()));
		System.out.println(str);
	}
	
	/**
	 * Every line, the last included, is followed by the platform line separator, so LF and CRLF
	 * input both end up with the local separator.
	 */
	private static String readFile(String file) throws IOException {
	    BufferedReader reader = new BufferedReader(new FileReader (file));
	    String line = null;
	    StringBuilder  stringBuilder = new StringBuilder();
	    String         ls = System.getProperty("line.separator");

	    while((line = reader.readLine()) != null) {
	        stringBuilder.append(line);
	        stringBuilder.append(ls);
	    }

	    return stringBuilder.toString();
	}
	
	private static String removeLineBreaksInsideTag2(String str, String tag) {
		// Group 1 is the opening tag, bare or prefixed, group 2 is the text up to the next '<',
		// and group 3 is the closing tag, so text holding a child element never matches.
		Pattern pattern = Pattern.compile("(?m)(<"+tag+">|<.*?:"+tag+">)([^<]*)(</"+tag+">|</.*?"+tag+">)");
		
		Matcher m = pattern.matcher(str);
		
		// Only the first match is handled; for example, group 2 ab\r\ncd\n becomes abcd.
		if (m.find()) {
			String str2 = m.group(2).replace("\r\n", "");
			str2 = str2.replace("\n", "");
			str2 = str2.replace("\r", "");
			
			// Every occurrence of the matched text anywhere in the string is replaced, not only
			// the one inside the tag.
			return str.replace(m.group(2), str2);
		}
		
		return str;
	}
	
	private static String removeLineBreaksInsideTag(String str, String tag) {
		Pattern pattern = Pattern.compile("(?m)(<"+tag+">|<.*?:"+tag+">)([^<]*)(</"+tag+">|</.*?"+tag+">)");
		
		Matcher m = pattern.matcher(str);
		
		StringBuffer sb = new StringBuffer();
		
		if (m.find()) {
			String str2 = m.group(2).replace("\r\n", "");
			str2 = str2.replace("\n", "");
			str2 = str2.replace("\r", "");
			
			// The string is rebuilt with the first match written as opening tag, cleaned text and
			// closing tag, and appendTail adds the rest.
			m.appendReplacement(sb, "$1" + str2 + "$3");
	        
	        m.appendTail(sb);
	        
	        return sb.toString();
		}
		
		return str;
	}
}
