// Stand-in for the maker's framework (com.jalderen): day bounds in epoch seconds, local time.
package com.jalderen.core.util;

import java.time.LocalDate;
import java.time.ZoneId;

public class DateUtils {

	public static int getBeginDay() {
		return (int) LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toEpochSecond();
	}

	public static int getEndDay() {
		return (int) LocalDate.now().plusDays(1).atStartOfDay(ZoneId.systemDefault()).toEpochSecond() - 1;
	}
}
