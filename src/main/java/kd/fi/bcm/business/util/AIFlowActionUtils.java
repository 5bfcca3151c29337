/*
 * Reads custom parameters from a form's show parameter and normalizes them into plain values. It
 * can tell whether a form was opened with the flow-action marker, turn a parameter of unknown
 * shape into a Long id, and turn a parameter into a list of number strings. The IFormView
 * overloads delegate to the view's FormShowParameter, through getParam or through
 * getParamId(FormShowParameter, String), so every lookup reads the same custom-parameter map.
 */
package kd.fi.bcm.business.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.spread.common.util.StringUtil;

public class AIFlowActionUtils {

	//aiflow传参标识key
	private static final String AI_FLOW_ACTION_PARAM_KEY = "bcm_aiflow_action";

	/**
	 * 判断视图是否通过aiflow打开 且定制标识符存在
	 */
	public static boolean isAiFlowActionView(IFormView view) {
		Object param = getParam(view, AI_FLOW_ACTION_PARAM_KEY);
		// Returns true only when the marker parameter exists and its string form equals
		// "bcm-task-flow" exactly; a missing parameter gives false.
		return param != null && StringUtil.equals(param.toString(), "bcm-task-flow");
	}

	/**
	 * Performs the same check before the view exists, reading the marker from the event's show
	 * parameter.
	 */
	public static boolean isAiFlowActionView(PreOpenFormEventArgs e) {
		Object param = e.getFormShowParameter().getCustomParam(AI_FLOW_ACTION_PARAM_KEY);
		return param != null && StringUtil.equals(param.toString(), "bcm-task-flow");
	}

	/**
	 * 未知类型参数值抽象转换工具，转换为Long类型id
	 */
	public static Long getParamId(FormShowParameter parameter, String paramKey) {
		Object param = parameter.getCustomParam(paramKey);
		if (param == null) {
			return null;
		}
		// 使用instanceof进行类型检查
		if (param instanceof JSONObject) {
			JSONObject jsonParam = (JSONObject) param;
			// For a fastjson object, only its "id" entry is read, and getLong returns null when
			// that entry is absent.
			return jsonParam.getLong("id");
		} else if (param instanceof Map) {
			@SuppressWarnings("unchecked")
			Map<String, Object> mapParam = (Map<String, Object>) param;
			Object id = mapParam.get("id");
			return id == null ? null : LongUtil.toLong(id);
		}
		// Any other value, such as a number or a numeric string, goes straight to LongUtil.toLong.
		return LongUtil.toLong(param);
	}

	/**
	 * 未知类型参数值抽象转换工具，转换为Long类型id
	 */
	public static Long getParamId(IFormView view, String paramKey) {
		return getParamId(view.getFormShowParameter(), paramKey);
	}

	public static List<String> getParamNumberList(IFormView view, String paramKey) {
		Object param = getParam(view, paramKey);
		if (param == null) {
			return null;
		}

		// An absent parameter gives null, but a present yet empty one gives an empty list, so
		// callers can tell the two cases apart.
		List<String> result = new ArrayList<>();

		if (param instanceof JSONArray) {
			JSONArray array = (JSONArray) param;
			for (int i = 0; i < array.size(); i++) {
				result.add(extractNumber(array.get(i)));
			}
		} else if (param instanceof List) {
			for (Object item : (List<?>) param) {
				result.add(extractNumber(item));
			}
		} else if (param instanceof String) {
			String str = (String) param;
			if (!str.isEmpty()) {
				// A string such as "A, B,,C" gives ["A","B","C"]: blank pieces are dropped and
				// pieces are not passed through extractNumber.
				for (String s : str.split(",")) {
					String trim = s.trim();
					if (!trim.isEmpty()) {
						result.add(trim);
					}
				}
			}
		} else {
			// Any single value that is not a collection or a string becomes a one-element list.
			result.add(extractNumber(param));
		}
		return result;
	}

	/**
	 * 未知类型提取number
	 */
	private static String extractNumber(Object item) {
		if (item instanceof JSONObject) {
			return ((JSONObject) item).getString("number");
		} else if (item instanceof Map) {
			Object number = ((Map<?, ?>) item).get("number");
			// A map without a "number" key yields a null element, which is kept in the list rather
			// than skipped.
			return number == null ? null : String.valueOf(number);
		} else {
			return String.valueOf(item);
		}
	}

	private static Object getParam(IFormView view, String paramKey) {
		return view.getFormShowParameter().getCustomParam(paramKey);
	}
}
