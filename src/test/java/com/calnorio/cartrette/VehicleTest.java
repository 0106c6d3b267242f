package com.calnorio.cartrette;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class VehicleTest {

	private static Vehicle vehicle(double avgDailyTravel, String lastOilChangeDate, int months, int distance) {
		return new Vehicle("2T1BURHE5JC034461", "2018", "Toyota", "Corolla", avgDailyTravel, lastOilChangeDate,
				45000, "5W-30", months, distance, null, null, null, null, null, null, null, 0);
	}

	@Test
	public void dueDateAddsTheVehiclesMonthsOrTheDefaultWhenItHasNone() {
		assertEquals("01/15/2027", vehicle(0, "10/15/2026", 0, 0).getServiceDueDate(3));
		assertEquals("04/15/2027", vehicle(0, "10/15/2026", 6, 0).getServiceDueDate(3));
	}

	@Test
	public void dueByDrivingHabitIsTheEarlierOfTheMonthsAndTheDistanceDriven() {
		// 3000 miles at 30 a day is 100 days: 01/23/2027, after the 3 months date
		assertEquals("01/15/2027", vehicle(30, "10/15/2026", 0, 0).getServiceDueByDrivingHabit(3, 3000));
		// 3000 miles at 60 a day is 50 days: before the 3 months date
		assertEquals("12/04/2026", vehicle(60, "10/15/2026", 0, 0).getServiceDueByDrivingHabit(3, 3000));
		// the vehicle's own months move only the months date, not the distance date
		assertEquals("12/04/2026", vehicle(60, "10/15/2026", 6, 0).getServiceDueByDrivingHabit(3, 3000));
		// the vehicle's own distance interval wins over the default
		assertEquals("11/14/2026", vehicle(60, "10/15/2026", 0, 1800).getServiceDueByDrivingHabit(3, 3000));
		// no daily travel known: the months date
		assertEquals("01/15/2027", vehicle(0, "10/15/2026", 0, 0).getServiceDueByDrivingHabit(3, 3000));
	}

	@Test
	public void dueOdometerAddsTheDistanceIntervalWithThousandsSeparators() {
		assertEquals("48,000", vehicle(0, "10/15/2026", 0, 0).getServiceDueOdometer(3000));
		assertEquals("50,000", vehicle(0, "10/15/2026", 0, 5000).getServiceDueOdometer(3000));
	}

	@Test
	public void noUsableLastOilChangeDateGivesNoDueDate() {
		assertNull(vehicle(30, "", 0, 0).getServiceDueByDrivingHabitCalendar(3, 3000));
		assertNull(vehicle(30, "13/45/2026", 0, 0).getServiceDueDateCalendar(3));
		assertEquals("", new Vehicle().getServiceDueDate(3));
	}
}
