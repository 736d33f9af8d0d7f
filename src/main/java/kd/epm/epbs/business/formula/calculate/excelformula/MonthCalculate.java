/*
 * Computes the MONTH formula function, turning one parameter into a month number returned as a
 * BigInteger. calculateFormula picks a parser by the shape of the text: an "/OADate(n)" serial
 * value, a prefixed compile-date label, a text with year and month/period/quarter markers, or a
 * numeric date pattern. getMonthByPatern handles the numeric forms and returns 0 when nothing
 * matches, which callers treat as unsupported. getMonthStr reads the marker-based forms. Errors
 * are stored on the formula rather than thrown.
 */
package kd.epm.epbs.business.formula.calculate.excelformula;

import java.math.BigInteger;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.epbs.business.formula.calculate.exception.InvalidParamException;
import kd.epm.epbs.business.formula.param.ParamList;
import kd.epm.epbs.business.rules.support.formulas.IFormula;

/**
 * Month函数
 *
 */
public class MonthCalculate extends ExcelFormulaCalculate {
	/**
	 * The four marker getters return the zh_CN value of their resource, so the matching below
	 * always uses Chinese marker characters, whatever the user's locale.
	 */
	private String getYear() {
		return ResManager.getLocaleString("年", "MonthCalculate_1", "epm-epbs-business").getLocaleValue_zh_CN();
	}

	private String getMonth() {
		return ResManager.getLocaleString("月", "MonthCalculate_2", "epm-epbs-business").getLocaleValue_zh_CN();
	}

	private String getStage() {
		return ResManager.getLocaleString("期", "MonthCalculate_3", "epm-epbs-business").getLocaleValue_zh_CN();
	}

	private String getSeason() {
		return ResManager.getLocaleString("季", "MonthCalculate_4", "epm-epbs-business").getLocaleValue_zh_CN();
	}

	@Override
	protected void calculateFormula(IFormula formula) {
		ParamList pl = formula.getParamList();
		if (pl.size() != 1) {
			formula.setException(new InvalidParamException(String.format(
					ResManager.loadKDString("month函数只能有1个参数，但当前设置了%1$s个。", "MonthCalculate_5",
							"epm-epbs-business", new Object[0]),
					pl.size())));
			return;
		}
		Object paramValue = pl.get(0).getParam();
		// A null, numeric zero or "0" argument is not treated as an error; it gives month 12.
		if (null == paramValue || (null != paramValue && (paramValue.equals(0) || paramValue.toString().contentEquals("0")))) {
			formula.setValue(BigInteger.valueOf(12));
			return;
		}
		Integer result = 0;
		String compileDate = ResManager.getLocaleString("编制日期：", "MonthCalculate_6", "epm-epbs-business").getLocaleValue_zh_CN();
		try {
			if (paramValue.toString().startsWith("/OADate")) {
				// The serial number between the parentheses is parsed as a double and counted in
				// days from the OLE Automation epoch.
				double date = Double.parseDouble(paramValue.toString().substring(paramValue.toString().indexOf("(") + 1, paramValue.toString().indexOf(")")));
				result = covertFromOADateMonth(date);
			} else if ((paramValue.toString()).contains(compileDate)) {
				// The label is split at the full-width colon; if nothing follows it, split[1]
				// throws and the catch records that exception.
				String[] split = paramValue.toString().split("：");
				result = getMonthByPatern(split[1]);
				if (result != 0) {
					formula.setValue(BigInteger.valueOf(result));
					return;
				}
				// Numeric patterns are tried first; only if they give 0 must the remainder hold
				// the year marker plus a month, period or quarter marker.
				if (!(split.length == 2) || (split.length == 2 && !split[1].contains(getYear())) || (split.length == 2 && (!split[1].contains(getMonth()) && !split[1].contains(getStage()) && !split[1].contains(getSeason())))) {
					formula.setException(new InvalidParamException(String.format(ResManager.loadKDString("MONTH函数不支持该类型“%1$s”的日期格式。", "MonthCalculate_7", "epm-epbs-business", new Object[0]), paramValue.toString())));
					return;
				} else {
					result = getMonthStr(split[1]);
				}
			} else if (paramValue.toString().contains(getYear()) && (paramValue.toString().contains(getMonth()) || (paramValue.toString().contains(getStage())) || (paramValue.toString().contains(getSeason())))) {
				result = getMonthStr(paramValue.toString());
			} else {
				// The last fallback; a result of 0 means no known pattern matched.
				result = getMonthByPatern(paramValue.toString());
				if (result == 0) {
					formula.setException(new InvalidParamException(String.format(ResManager.loadKDString("MONTH函数不支持该类型“%1$s”的日期格式。", "MonthCalculate_7", "epm-epbs-business", new Object[0]), paramValue.toString())));
					return;
				}
			}
		} catch (Exception e) {
			formula.setException(e);
			return;
		}
		formula.setValue(BigInteger.valueOf(result));
	}

	/**
	 * Only the leading year and month are checked, so "2023-07-15" matches "yyyy-MM", and
	 * SimpleDateFormat parses that prefix to give 7.
	 */
	private Integer getMonthByPatern(String dateStr) throws ParseException {
		String pattern = "";
		if (dateStr.matches("^\\d{4}[-]\\d{2}.*"))
			pattern = "yyyy-MM";
		else if (dateStr.matches("^\\d{4}[/]\\d{2}.*"))
			pattern = "yyyy/MM";
		else if (dateStr.matches("^\\d{6}.*")) {
			// A six-digit start such as "202307" is sliced directly, giving 7 without calendar
			// parsing.
			return Integer.parseInt(dateStr.substring(4, 6));
		} else
			return 0;
		// Calendar months are zero-based, hence the +1 on return.
		SimpleDateFormat dateFormat = new SimpleDateFormat(pattern);
		Date date = dateFormat.parse(dateStr);
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		int month = calendar.get(Calendar.MONTH);
		return month + 1;
	}

	private Integer getMonthStr(String dateStr) {
		Integer result = 0;
		if (dateStr.contains(getStage()) || dateStr.contains(getSeason())) {
			// Takes the text between the year marker and the period or quarter marker, keeping
			// only its digits.
			String tempStr = dateStr.substring(dateStr.indexOf(getYear()) + 1,
					dateStr.indexOf(getStage()) == -1 ? dateStr.indexOf(getSeason())
							: dateStr.indexOf(getStage()))
					.trim();
			StringBuilder numString = new StringBuilder();
			for (int i = 0; i < tempStr.length(); i++) {
				char c = tempStr.charAt(i);
				if (c >= '0' && c <= '9') {
					numString.append(tempStr.charAt(i));
				}
			}
			result = Integer.parseInt(numString.toString());
			// A quarter number becomes its last month, e.g. 2 gives 6, and results above 12 are
			// capped at 12, so period 5 gives 12.
			result = result * 3 > 12 ? 12 : result * 3;
		} else if (dateStr.contains(getMonth())) {
			// For the month form, the number between the year and month markers is parsed
			// directly; e.g. "2023年7月" gives 7.
			result = Integer.parseInt(
					dateStr.substring(dateStr.indexOf(getYear()) + 1, dateStr.indexOf(getMonth())).trim());
		}
		return result;
	}

	/**
	 * The fractional part of the serial is dropped by the int cast, so only whole days move the
	 * date forward from the base.
	 */
	private Integer covertFromOADateMonth(double date) throws ParseException {
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd MM yyyy");
		Date baseDate = dateFormat.parse("30 12 1899");
		Calendar c = Calendar.getInstance();
		c.setTime(baseDate);
		c.add(Calendar.DATE, (int) date);
		return c.get(Calendar.MONTH) + 1;
	}

}
