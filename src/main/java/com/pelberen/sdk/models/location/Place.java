/*
 * Models a geocoded place with text coordinates, a display name, an id and an optional nested
 * Address, and turns them into readable text. getFullAddress joins the street from Address.getRoad
 * with Address.getArea, which in turn joins city (falling back to town) and country. At each level
 * empty parts are skipped and ", " is only written between two non-empty parts. getLat parses the
 * stored coordinate strings each time it is called.
 */
package com.pelberen.sdk.models.location;

import android.text.TextUtils;

public class Place {
	private Address address;
	/**
	 * Coordinates are kept as text and only converted to numbers in getLat.
	 */
	private String lat, lon;
	private String display_name;
    private String placeId;

	public Address getAddress() {
		return address;
	}

	/**
	 * Returns an empty string when no Address is set, so getFullAddress treats a missing address
	 * like empty parts.
	 */
	public String getArea() {
		return address != null ? address.getArea() : "";
	}

	public String getDisplayName() {
		return display_name;
	}

	public String getFullAddress() {
		String result = "";
		StringBuilder sb = new StringBuilder("");
		String street = getStreet();
		String area = getArea();
		// isFirst flips after each appended part, so the separator is written only before a second
		// part; e.g. street "Elm St" with area "Springfield, Utopia" gives "Elm St, Springfield,
		// Utopia", and an empty street gives just "Springfield, Utopia".
		boolean isFirst = true;

		if (!TextUtils.isEmpty(street)) {
			sb.append(street);
			isFirst = !isFirst;
		}
		if (!TextUtils.isEmpty(area)) {
			sb.append(isFirst ? "" : ", ");
			isFirst = !isFirst;
			sb.append(area);
		}

		result = sb.toString();
		return result;
	}

	/**
	 * Returns both coordinates as a LatLon. A null or non-numeric string is caught and printed,
	 * and leaves that coordinate and any not yet parsed at 0: a bad lat yields (0, 0) even when
	 * lon is valid.
	 */
	public LatLon getLat() {
		double p_lat = 0, p_lon = 0;
		try {
			p_lat = Double.parseDouble(lat);
			p_lon = Double.parseDouble(lon);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return new LatLon(p_lat, p_lon);
	}

    public String getPlaceId() {
        return placeId;
    }

    public String getStreet() {
		return address != null ? address.getRoad() : "";
	}

	/**
	 * Matches by substring of the display name, not by placeId; display_name must be set before
	 * this is called.
	 */
	public boolean isPlace(String id) {
		return display_name.contains(id);
	}

	public void setAddress(Address address) {
		this.address = address;
	}

	public void setDisplayName(String display_name) {
		this.display_name = display_name;
	}

	public void setLat(String lat) {
		this.lat = lat;
	}

	public void setLon(String lon) {
		this.lon = lon;
	}

    public void setPlaceId(String placeId) {
        this.placeId = placeId;
    }

    /**
     * An inner, non-static class, so each Address needs an enclosing Place; town starts as "" and
     * is what getCity falls back to when city is null or empty.
     */
    public class Address {
		private String town = "";
		private String city;
		private String road, country;
		private String floor;
		private String houseNumber;

		public Address(String road, String country, String city, String floor, String houseNumber) {
			this.road = road;
			this.country = country;
			this.city = city;
			this.floor = floor;
			this.houseNumber = houseNumber;
		}

		/**
		 * Same joining rule as getFullAddress one level down, with city first and then country.
		 */
		public String getArea() {
			String result = "";
			StringBuilder sb = new StringBuilder("");
			String city = getCity();
			String country = getCountry();
			boolean isFirst = true;

			if (!TextUtils.isEmpty(city)) {
				sb.append(city);
				isFirst = !isFirst;
			}
			if (!TextUtils.isEmpty(country)) {
				sb.append(isFirst ? "" : ", ");
				isFirst = !isFirst;
				sb.append(country);
			}

			result = sb.toString();
			return result;
		}

		public String getCity() {
			return TextUtils.isEmpty(city) ? town : city;
		}

		public String getCountry() {
			return country;
		}

		public String getFloor() {
			return floor;
		}

		public String getHouseNumber() {
			return houseNumber;
		}

		public String getRoad() {
			return road;
		}
	}

}
