/*
 * Inserts a text snippet into a form's text field at the cursor position last posted by the
 * client, then asks the client to move its cursor to just after the insertion. getCursorIndex
 * reads that position from the triggering button's view state and falls back to the end of the
 * current text. insertCharacter splices the snippet in and clamps out-of-range positions.
 * insertExpression chains the two and queues a setTextareaCursorPosition action on the client
 * proxy.
 */
package kd.epm.epbs.business.utils;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;

public class TextHelper {

	public static void insertExpression(IFormView view,  final String buttonKey,final String textFieldKey, String text){
		int pos = getCursorIndex(view,buttonKey,textFieldKey);
		String expression = (String) view.getModel().getValue(textFieldKey);
		int cursorIndex;
		// A blank field, including one holding only whitespace, is replaced by the text with no
		// padding, and the cursor goes to the text's end.
		if (StringUtils.isBlank(expression)) {
			expression = text;
			cursorIndex = text.length();
		} else {
			// The surrounding spaces keep the inserted item apart from adjacent characters.
			String insertStr = " " + text + " ";
			// Example: pos 4 with text "x" inserts " x " (3 chars), so the cursor moves to 7; a position
			// outside the text counts as its nearer end, as insertCharacter places it.
			cursorIndex = Math.max(0, Math.min(pos, expression.length())) + insertStr.length();//将光标定位到添加的要素字符串之后
			expression = insertCharacter(expression, insertStr, pos);
		}

		view.getModel().setValue(textFieldKey, expression);

		// The client action receives the new cursor index together with the key of the field it
		// applies to.
		Map<String, Object> cursorMap = new HashMap<>(16);
		cursorMap.put("cursorIndex", cursorIndex);
		cursorMap.put("ctrlKey", textFieldKey);

		IClientViewProxy proxy = view.getService(IClientViewProxy.class);
		proxy.addAction("setTextareaCursorPosition", cursorMap);
	}

	public static String insertCharacter(String source, String insertion, int pos) {
		// A position past the end appends. A negative position inserts the text at the start.
		if (source.length() < pos) {
			pos = source.length();
		}
		pos = Math.max(pos, 0);

		// Copies the characters before pos, then the insertion, then the remaining characters.
		StringBuilder sb = new StringBuilder();

		int i;
		for(i = 0; i < pos; ++i) {
			sb.append(source.charAt(i));
		}

		sb.append(insertion);

		for(i = pos; i < source.length(); ++i) {
			sb.append(source.charAt(i));
		}

		return sb.toString();
	}

	public static int getCursorIndex(IFormView view,final String buttonKey,final String textFieldKey){
		String textValue = (String)view.getModel().getValue(textFieldKey);
		// Default: the end of the current text, or 0 when it is blank.
		int cursorIndex = StringUtils.isBlank(textValue) ? 0 : textValue.length();
		IClientViewProxy proxy = view.getService(IClientViewProxy.class);
		Object listPostData = proxy.getViewState(buttonKey);
		// If the button has no view state, or it is not a map, the default position is kept.
		if (listPostData instanceof Map) {
			//获取前放置光标
			Map<String, Object> map = (Map<String, Object>)listPostData;
			// A position stored directly under the field key wins over one in the nested "focus"
			// map. Both are cast to Integer.
			if (map.get(textFieldKey) != null) {
				cursorIndex = (Integer)map.get(textFieldKey);
			} else if (map.get("focus") != null) {
				Map<String, Object> focus = (Map<String, Object>)map.get("focus");
				if (focus.get(textFieldKey) != null) {
					cursorIndex = (Integer)focus.get(textFieldKey);
				}
			}
		}
		return cursorIndex;
	}
}
