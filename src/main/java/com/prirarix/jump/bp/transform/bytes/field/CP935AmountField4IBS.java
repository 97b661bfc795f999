/*
 * Parses a text amount whose last character encodes both the final digit and the sign. That
 * character is looked up in a positive table and then a negative table, and the result is
 * converted with the configured decimal count. Only decoding is supported; formatAscii always
 * throws IllegalArgumentException.
 */
package com.prirarix.jump.bp.transform.bytes.field;

import com.prirarix.jump.bp.transform.TransformException;
import com.prirarix.jump.bp.transform.api.TransformContext;
import com.prirarix.jump.bp.transform.bytes.Sizeable;
import com.prirarix.jump.bp.transform.bytes.util.Utils;

import java.math.BigDecimal;

/**
 *  CP935金额域IBS专用
 *  
 *  
 **/
public class CP935AmountField4IBS extends AbstractAscii implements Sizeable {
	
	private int decimal;
	
	public void setDecimal(int decimal){
		this.decimal=decimal;
	}
	
	int length;
	public final void setLength(int length) {
		this.length = length;
	}
	
	public final int getLength() {
		return length;
	}

	protected final String formatAscii(Object data, TransformContext context) throws TransformException{
		throw new IllegalArgumentException("Not supported methond");
	}
	
	protected final Object parseAscii(String string, TransformContext context) throws TransformException {
		return parseCp935Amount4IBS(string,decimal);
	}
	
	/**
	 * IBS CP935金额域格式转化为金额<br>
	 * 末位字符按查找表转换为数字，并决定正负号
	 * 
	 * @param amountStr CP935金额域字符串
	 * @param decimal 小数位
 	 * @return BigDecimal结果值
	 */
	public static BigDecimal parseCp935Amount4IBS(String amountStr, int decimal) {
		
		//查找表
		String[] negMap  = {"}","J","K","L","M","N","O","P","Q","R"};//负数末位
		String[] posMap = {"{","A","B","C","D","E","F","G","H","I"};//正数末位
		
		// An empty string makes these substring calls throw StringIndexOutOfBoundsException.
		String numPart = amountStr.substring(0, amountStr.length()-1);
		String endPart = amountStr.substring(amountStr.length()-1);
		
		boolean isNeg=false;
		boolean found=false;
		for(int i=0;i<posMap.length;i++){
			if(endPart.equals(posMap[i])){
				endPart=String.valueOf(i);
				found=true;
				break;
			}
		}
		
		//如果还没找到,查找负数表
		if(!found){
			for(int i=0;i<negMap.length;i++){
				if(endPart.equals(negMap[i])){
					endPart=String.valueOf(i);
					isNeg=true;
					break;
				}
			}	
		}
			
		// The table index is the digit. For "123J", J is index 1 of the negative table, so the
		// string passed on is "-1231", together with the decimal count.
		return Utils.toBigDecimalWithoutDot(isNeg?"-"+numPart+endPart:numPart+endPart, decimal,ZERO);
	}
	
	private static final BigDecimal ZERO=new BigDecimal("0");
}
