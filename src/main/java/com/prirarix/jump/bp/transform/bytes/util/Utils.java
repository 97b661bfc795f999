/*
 * Static helpers for a byte-level field transform: converting strings to and from bytes with an
 * optional charset, padding values to a fixed length in a BytesOutputStream, stripping pad bytes
 * from a BytesInputStream, removing bytes or trimming characters, and producing and reading
 * fixed-width amount text. Charset failures become TransformException carrying the element's name.
 * The amount helpers chain together: formatCp935Amount pads the magnitude through
 * formatPlainAmount and swaps a negative value's last digit for a letter p to y, while
 * parseCp935Amount maps that letter back and lets toBigDecimalWithoutDot insert the decimal point
 * before toRealBigDecimal parses it.
 */
package com.prirarix.jump.bp.transform.bytes.util;

import com.prirarix.jump.bp.transform.Element;
import com.prirarix.jump.bp.transform.TransformException;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Arrays;
import java.util.Locale;

/**
 * 存放工具方法类。
 */
public class Utils {
	/**
	 * 对匹配的element，将字符串value按指定编码转为字节数组。
	 *
	 * @param element 字段元素。
	 * @param value   原始字段解码值，这里将其编码。
	 * @param encoding  字符串编码方式，为空时使用平台默认编码。
	 * @return 返回byte[]。
	 * @throws TransformException 不支持的编码时抛出。
	 */
	public static  byte[] encode(Element element,String value,
								 String encoding) throws TransformException{
		byte[] buffer = null;

		// A null or empty encoding falls back to String.getBytes() with the platform default
		// charset, so the bytes can differ between JVMs; decode follows the same rule, so a round
		// trip needs the same encoding on both sides.
		if (encoding!=null&&encoding.length()>0) {
			try {
				buffer = value.getBytes(encoding);
			}catch (UnsupportedEncodingException e) {
				throw new TransformException("unsupport encoding: "
							+ encoding,
					e, element.getName());
			}
		} else {
			buffer = value.getBytes();
		}
		return buffer;
	}
	/***
	 * 对匹配的element，将字节数组value按指定编码解码为字符串。
	 * @param element 字段元素。
	 * @param value 待解码的字节数组。
	 * @param encoding 字符串编码方式，为空时使用平台默认编码。
 	 * @return String 字符串。
	 * @throws TransformException 不支持的编码时抛出。
	 */
	public static  String decode(Element element,byte[] value,
								 String encoding) throws TransformException {
		String ret = null;
		if (encoding!=null&&encoding.length()>0) {
			try {
				ret = new String(value,encoding);
			}catch (UnsupportedEncodingException e) {
				throw new TransformException("unsupport encoding: "
							+ encoding,
					e, element.getName());
			}
		} else {
			ret = new String(value);
		}
		return ret;
	}
	
	/**
	 * <p> 当{@link BytesOutputStream}的当前长度大于size时，抛出异常。
	 * <p> 当{@link BytesOutputStream}的当前长度小于size时，在数据前面(前补)或者后面(后补)填充指定的字节 。
	 * @param element 字段元素。
	 * @param stream 当前输出流。
	 * @param ch 填充时使用的字节。
	 * @param size 输出时指定输出长度。
	 * @param padRight true：在数据后面填充；false：在数据前面填充。
	 * @throws TransformException 当前长度大于size时抛出异常。
	 * @see Utils#fill(Element, BytesOutputStream, byte[], byte, int, boolean)
	 */

	public static void fill(Element element,
							BytesOutputStream stream,
						byte ch,
						int size, boolean padRight) throws TransformException {

		// The stream's size() is taken as the data length; whenever length() reports more, the
		// stream is rebuilt from the first size() bytes of toByteArray() so only those are kept.
		int origLen = stream.size();

		if (origLen > size)
			throw new TransformException(element.getName()
									+ "'s real data length > fix length, length = "
									+ size,
								element.getName());

		if (origLen == size) {
			if (stream.length()>origLen) {
				byte[] realBytes = stream.toByteArray();
				stream.reset();
				stream.write(realBytes, 0, size);
			}
			return ;
		}

		//object's actual length is too short, need to fill the extra bytes
		int num =  size - origLen;
		// Example: size 5 with the 3 data bytes ABC and ch '0' gives num 2, so right padding
		// yields ABC00 and left padding 00ABC.
		byte[] fillBuffer = new byte[num];
		Arrays.fill(fillBuffer,ch);
		if (padRight) {
			if (stream.length()>origLen) {
				byte[] realBytes = stream.toByteArray();
				stream.reset();
				stream.write(realBytes, 0, origLen);
			}
			stream.write(fillBuffer, 0, fillBuffer.length);
		} else {
			// The fill has to come before the data, so the content is copied out, the stream
			// reset, and the fill written ahead of the first origLen copied bytes.
			byte[] realBytes = stream.toByteArray();
			stream.reset();
			stream.write(fillBuffer,0,fillBuffer.length);
			stream.write(realBytes,0,origLen);
		}
	}

	/**
	 * <p> 将value按固定长度length写入输出流。
	 * 当value的长度大于长度length时，抛出异常。
	 * <p> 当value的长度小于长度length时，在value前面(前补)或者后面(后补)填充指定的字节。
	 * <p> 例如ABC前补为0ABC（右对齐），后补为ABC0（左对齐）。
	 * @param element 字段元素。
	 * @param stream 当前输出流
	 * @param value 要输出的值。
	 * @param ch 填充时使用的字节。
	 * @param length 输出值要固定的长度。
	 * @param padRight true：在value后面填充；false：在value前面填充 。
	 * @throws TransformException value的长度大于length时抛出异常。
	 */
	public static void fill(Element element, 
				BytesOutputStream stream,byte[] value,
				byte ch,
								int length, boolean padRight) throws TransformException {

		// Unlike the stream variant, value is appended after whatever the stream already holds,
		// and only value's own length is checked; e.g. a 4-byte value with length 6 gets 2 pad
		// bytes after it or before it.
		int origLen = value.length;

		if (origLen > length)
			throw new TransformException(element.getName()
									+ "'s real data length > fix length, length = "+length,
								element.getName());

		if (origLen == length) {
			stream.write(value, 0, origLen);
			return ;
		}

		//object's actual length is too short, need to fill the extra bytes
		int num =  length - origLen;


		byte[] fillBuffer = new byte[num];
		Arrays.fill(fillBuffer,ch);
		if (padRight) {
			stream.write(value, 0, origLen);
			stream.write(fillBuffer, 0, fillBuffer.length);
		} else {
			stream.write(fillBuffer,0,fillBuffer.length);
			stream.write(value,0,origLen);
		}
	}

	/**
	 * 去掉字节流首部或尾部的指定填充字节。
	 * @param byteArrayStream 待处理的字节流。
	 * @param val 要去掉的字节。
	 * @param truncOrRestore true：去掉尾部的填充字节；false：去掉首部的填充字节。
	 * @return 返回处理后的BytesInputStream。
	 */
	public static BytesInputStream unfill(BytesInputStream byteArrayStream,byte val,
							  boolean truncOrRestore){
		byte[] bytes = byteArrayStream.toByteArray();
		int start = 0;
		int length = bytes.length;
		boolean found = false;
		if (truncOrRestore){
			// Trailing strip: for bytes 41 20 20 and val 0x20 the scan stops at index 0, so length
			// becomes 1.
			for (int i=length-1;i>=start;i--){
				if (bytes[i] != val) {
					found = true;
					length = i+1;
					break;
				}
			}
		} else {
			// Leading strip: for 20 20 41 the scan stops at index 2, giving start 2 and length 1.
			for (int i=start;i<length;i++){
				if (bytes[i] != val) {
					found = true;
					start = i;
					length = length-start;
					break;
				}
			}
		}

		// If every byte equals val, the result is an empty sub-stream at 0; an empty input keeps
		// length 0 and is returned unchanged, as is any stream with nothing to strip.
		if (found == false){
			length = 0;
		}

		if (bytes.length == length) {
			return byteArrayStream;
		} else {
			return byteArrayStream.subStream(start,length,false);
		}

	}

	/**
	 *
	 * 将原始的数据byte数组去除指定的byte后生成新的byte数组
	 *
	 * @param orign 原始的数据数组
	 * @param filters 要去除数组内指定的byte数组
	 * @return 结果byte数组
	 */
	public static byte[] filter(byte[] orign,byte[] filters){
		// Every byte that appears anywhere in filters is dropped wherever it sits, not just at the
		// ends; e.g. {1,2,3,2} with filters {2} gives {1,3}. Null or empty filters return the same
		// orign array.
		int olen = orign.length;
		if(filters==null){
			return orign;
		}
		int vlen = filters.length;
		if(vlen==0){
			return orign;
		}

		ByteArrayOutputStream push = new ByteArrayOutputStream(olen);

		for(int i=0;i<olen;i++){
			byte b = orign[i];
			boolean strip = false;
			for(int j=0;j<vlen;j++){
				 if(filters[j]==b){
					strip=true;
					break;
				 }
			}
			if(strip){
				continue;
			}
			push.write(b);
			continue;
		}
		return push.toByteArray();
	}

	/**
	 * 去除原始字符串首尾属于指定字符集合的字符
	 * @param orign 原始字符串
	 * @param filters 要去除的字符集合
	 * @return 结果字符串
	 */
	public static String trim(String orign,String filters){
		int olen = orign.length();
		if(filters==null){
			return orign;
		}
		int vlen = filters.length();
		if(filters.length()==0){
			return orign;
		}
		int l = 0,r=olen,state  = 0;
		boolean keep = false;


		// state becomes 1 at the first character not in filters, but the loop's l++ still runs
		// once after that, so l ends one past the kept index and is stepped back below; all
		// characters filtered, or empty orign, returns "".
		for(l=0;state==0 && l<olen;l++){
			char t = orign.charAt(l);
			keep = true;
			for(int y=0;keep && y<vlen;y++){
				if(filters.charAt(y)==t){
					keep=false;
				}
			}
			if(keep){
				state = 1;
			}
		}
		if(state==0){
			return "";
		}
		l = (l-1);
		state = 0;
		// Same scan from the right; r ends one below the last kept index, hence r+2 as the
		// exclusive end. Example: "**ab*" with filters "*" gives l 2 and r 2, so substring(2,4) is
		// "ab".
		for(r=olen-1;state==0 && r>=0;r--){
			char t = orign.charAt(r);
			keep = true;
			for(int y=0;keep && y<vlen;y++){
				if(filters.charAt(y)==t){
					keep=false;
				}
			}
			if(keep){
				state = 1;
			}
		}
		return orign.substring(l,r+2);
	}
	/**
	 * 将金额格式化为CP935格式的定长字符串，负数时末位数字以p-y表示
	 * @param source 原始数字
	 * @param length 数字总长度，小数点后、前的位数之和
	 * @param decimalLength 数字最大小数位数
	 * @return String
	 */

	public static String formatCp935Amount(Object source,int length,int decimalLength){
		String[] spNumbers = new String[]{
				"p", "q", "r", "s", "t", "u", "v", "w", "x", "y"};
		String number = new BigDecimal(source.toString()).toPlainString();
		boolean negative = false;
		// The sign is removed so formatPlainAmount pads only the magnitude; afterwards the sign
		// survives only as the letter on the last digit.
		if (number.charAt(0) == '-'){
			negative = true;
			number = number.substring(1);
		}
		number = formatPlainAmount(number,length,decimalLength);
		String formatNumber = number.substring(0,number.length()-1);
		char lastChar = number.charAt(number.length()-1);
		// Example: -12.5 with length 5 and decimalLength 2 pads to 01250, and its last digit 0
		// becomes p, giving 0125p; 12.5 gives 01250.
		formatNumber += (negative) ? spNumbers[(lastChar - '0')]:lastChar;
		return formatNumber;
	}

	/**
	 * Builds exactly length digits with the point removed: the fraction is cut, not rounded, or
	 * zero-filled to decimalLength digits, and a negative decimalLength keeps it as given.
	 * Example: "-0.12" with length 4 and decimalLength 2 gives 0 and 12, so 012, padded 0012, then
	 * -012.
	 */
	private static String formatPlainAmount(Object source,int length,int decimalLength) {
		//the format of input:-0.12
		String sourceVal = source == null ? "" : source.toString().trim();
		boolean negative = sourceVal.startsWith("-");
		if (negative) {
			sourceVal = sourceVal.substring(1);
		}
		String decimal = "";
		String integer = "";
		int pointIndex = sourceVal.indexOf('.');
		integer = sourceVal;
		if (pointIndex != -1) {
			integer = sourceVal.substring(0, pointIndex);
		}
		if (integer.length() == 0) {
			integer = "0";
		}
		if (pointIndex != -1) {
			decimal = sourceVal.substring(pointIndex + 1);
		}
		if (decimalLength >= 0) {
			if (decimal.length() > decimalLength) {
				decimal = decimal.substring(0, decimalLength);
			}
			int tmp = decimal.length();
			for (int i = 0; i < decimalLength - tmp; i++) {
				decimal += "0";
			}
		}
		String source2 = integer + decimal;
		String msg = source.toString() + " is bigger,can't be fromated to string with length " + length
				+ ",decimal length " + decimalLength;
		if (source2.length() > length) {
			throw new IllegalArgumentException(msg);
		}
		source2 = repeatString("0", length - source2.length()) + source2;
		// The minus sign takes the place of a leading pad zero, so a negative value needs one
		// spare digit position or it throws.
		if (negative) {
			if (source2.startsWith("0")) {
				source2 = "-" + source2.substring(1);
			} else {
				throw new IllegalArgumentException(msg);
			}
		}
		return source2;
	}

	/**
	 * Returns the value rounded to decimalLength places, left-padded with spaces to length; a
	 * longer result comes back unpadded because repeatString writes nothing for a negative count.
	 * Example: 3.14159 with length 8 and decimalLength 2 gives "    3.14".
	 */
	public static String formatAmountWithDot(Object source, int length, int decimalLength) {
		// For decimalLength 2 the pattern is "0.00". DecimalFormat rounds HALF_EVEN by default, and
		// the root locale keeps the dot whatever the default locale.
		String pattern = new StringBuilder("0.").append(repeatString("0", decimalLength)).toString();
		DecimalFormat dformat = new DecimalFormat(pattern, DecimalFormatSymbols.getInstance(Locale.ROOT));

		String sourceVal = null;
		if (source instanceof Number) {
			sourceVal = dformat.format((Number) source);
		} else {
			sourceVal = dformat.format(new BigDecimal(source.toString()));
		}
		return repeatString(" ", length - sourceVal.length()) + sourceVal;

	}

	private static String repeatString(String source, int count) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < count; i++)
			sb.append(source);
		return sb.toString();
	}

	/**
	 * Reverses formatCp935Amount: a last letter p to y means a negative value ending in digit 0 to
	 * 9. Example: "0125p" with decimalLength 2 becomes -01250, then -012.50, i.e. -12.50; a last
	 * character in neither table is passed on unchanged and fails parsing.
	 */
	public static BigDecimal parseCp935Amount(String string, int decimalLength) {
		String[] numbers = new String[]{
				"0", "1", "2", "3", "4", "5", "6", "7", "8", "9"
		};
		String[] spNumbers = new String[]{
				"p", "q", "r", "s", "t", "u", "v", "w", "x", "y"
		};
		String formatNumber = string.substring(0, string.length() - 1);
		String lastChar = string.substring(string.length() - 1);
		boolean positive = true;
		int i;
		for (i = 0; i < numbers.length; i++) {
			if (lastChar.equals(numbers[i]))
				break;
		}
		if (i == numbers.length) {
			for (i = 0; i < spNumbers.length; i++) {
				if (lastChar.equals(spNumbers[i]))
					break;
			}
			if (i < spNumbers.length) {
				positive = false;
				lastChar = String.valueOf(i);
			}
		} else {
			lastChar = String.valueOf(i);
		}
		return toBigDecimalWithoutDot((positive) ? formatNumber + lastChar : "-" + formatNumber + lastChar,
				decimalLength, BigDecimal.ZERO);
	}

	/**
	 * Inserts a dot decimalLength characters from the right, e.g. "12345" with 2 becomes "123.45";
	 * blank input returns defValue and a shorter string throws NumberFormatException.
	 */
	public static BigDecimal toBigDecimalWithoutDot(String str, int decimalLength, BigDecimal defValue) {
		if (str == null || str.trim().length() == 0) {
			return defValue;
		} else {
			str = str.trim();
			if (str.length() < decimalLength) {
				throw new NumberFormatException(
						"the length of string " + str + " less than " + decimalLength);
			}

			return toRealBigDecimal(str.substring(0, str.length() - decimalLength) + "."
					+ str.substring(str.length() - decimalLength), defValue);
		}
	}

	private static BigDecimal toRealBigDecimal(String str, BigDecimal defValue) {
		if (str != null && str.length() != 0) {
			try {
					return new BigDecimal(str.trim());

			} catch (NumberFormatException e) {
				throw new RuntimeException(e);
			}
		} else {
			return defValue;
		}
	}
}
