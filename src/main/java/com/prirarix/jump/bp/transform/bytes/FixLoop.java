/*
 * Encodes a list by running its single child element on each item into a sub-stream of the
 * context's output. Decodes by running that child repeatedly over the input until no bytes remain,
 * and gathers the results into an array. Encoding switches the context's output to the sub-stream
 * and puts the parent back afterwards. Decoding tracks a common class for the decoded items so the
 * array can be typed.
 */
package com.prirarix.jump.bp.transform.bytes;

import com.prirarix.jump.bp.transform.Decoder;
import com.prirarix.jump.bp.transform.Element;
import com.prirarix.jump.bp.transform.Encoder;
import com.prirarix.jump.bp.transform.TransformException;
import com.prirarix.jump.bp.transform.api.Fields;
import com.prirarix.jump.bp.transform.api.TransformContext;
import com.prirarix.jump.bp.transform.bytes.util.BytesInputStream;
import com.prirarix.jump.bp.transform.bytes.util.BytesOutputStream;
import com.prirarix.jump.bp.transform.util.TypeUtils;

import java.util.ArrayList;
import java.util.List;

/**
 *  
 *	定长的一组域。定长默认将原fieldList的域长度作为单个域的长度。
 *  例如，原fieldList中对应若干域，将串解析为数组。
 *  一般用在填充固定个数的Osub。
 *  <br>
 **/
public class FixLoop extends Fields{
	
	/** {@inheritDoc} */
	protected Object encodeFields(Object data, TransformContext context) throws TransformException {
		// Exactly one child element is required, because it is the template applied to every item;
		// zero or several children are rejected.
		if (elements().size() != 1) {
			throw new TransformException("just one element is allowed in list.", getName());
		}
		// The child encoder is resolved once and reused for every item in the list.
		Element root = TypeUtils.getEncoder(elements().iterator().next(), null, data, context);
		// FIXME encode at here?
		final List<Object> dataList = TypeUtils.toList(data);
		BytesOutputStream parent = (BytesOutputStream) context.getOutput();
		BytesOutputStream out = parent.subStream();
		
		
		// Switching the context output makes the child encoder write each item into the
		// sub-stream; the parent output is restored once all items are written.
		context.setOutput(out);
		for(int i=0;i<dataList.size();i++){
			Object dataItem = dataList.get(i);
			((Encoder) root).encode(dataItem, context);
		}
		//encode Finished
		if (getDecorator() == null || !isValidDecorator(getDecorator())) {
			// The sub-stream is closed here only when no valid decorator is configured; otherwise
			// it is returned still open.
			out.close();
		}
		context.setOutput(parent);
		return out;
	}
	
	/** {@inheritDoc} */
	protected Object decodeFields(Object source, TransformContext context) throws TransformException {
		if (elements().size() != 1) {
			throw new TransformException("just one element is allowed in list.", getName());
		}
		final BytesInputStream in = (BytesInputStream) source;
		Integer length=null;
		// length is never assigned, so count is always -1 and the unbounded loop below runs until
		// the stream reports no available bytes.
		int count = (length == null ? -1 : length);
		Element root = TypeUtils.getDecoder(elements().iterator().next(), null, in, context);
		
		ArrayList<Object> list = new ArrayList<Object>();
		Class<?> targetType = null;
		if (count >= 0) {
			for (int i = 0; i < count; i++) {
				targetType = decodeElement(list, in, context, root, targetType);
			}
		} else {
			while (in.available() > 0) {
				targetType = decodeElement(list, in, context, root, targetType);
			}
		}
		
		Class<?> componentType = null;
		// An array target class supplies the component type; otherwise null is passed, and the
		// type inferred from the items is given to toArray as well.
		if (getTargetClass() != null && getTargetClass().isArray()) {
			componentType = getTargetClass().getComponentType();
		}
		return TypeUtils.toArray(list, componentType, targetType);
	}
	
	/**
	 * Decodes one item, appends it (nulls included) and returns the widened common type. Integer
	 * followed by Integer stays Integer, while Integer followed by Long gives Object, since
	 * neither class is assignable from the other.
	 */
	private Class<?> decodeElement(List<Object> list, BytesInputStream in, TransformContext context, Element root, Class<?> targetType)
			throws TransformException {
		Object obj = ((Decoder) root).decode(in, context);
		list.add(obj);
		if (obj == null) {
			return targetType;
		}
		if (targetType == null) {
			return obj.getClass();
		}
		if (targetType.isAssignableFrom(obj.getClass())) {
			return targetType;
		}
		if (obj.getClass().isAssignableFrom(targetType)) {
			return obj.getClass();
		}
		return Object.class;
	}
}
