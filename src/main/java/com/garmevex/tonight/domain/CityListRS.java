/*
 * Response model for the city list: result holds a HOT list and one list per letter A to Z, each
 * of City entries. Every class here implements Serializable, so the whole parsed tree can be
 * serialized together.
 */
package com.garmevex.tonight.domain;

import java.io.Serializable;
import java.util.List;

/**
 * 城市列表。result holds the hot cities and one list per index letter; SplashScreenActivity
 * reads every List field but HOT by reflection and uses its name as the section letter, so
 * keep the letter fields single characters, in alphabetical order, and add no other List.
 */
public class CityListRS extends HttpResponse {
	/**
	 * Each class has a fixed serialVersionUID, so serialized data stays compatible while the
	 * fields are unchanged.
	 */
	private static final long serialVersionUID = 2310538472315566801L;

	public CityListResult result;

	public static class CityListResult implements Serializable {
		private static final long serialVersionUID = 2310538472315566802L;
		/**
		 * Read apart from the letter lists; it is not a section of its own.
		 */
		public List<City> HOT;
		public List<City> A;
		public List<City> B;
		public List<City> C;
		public List<City> D;
		public List<City> E;
		public List<City> F;
		public List<City> G;
		public List<City> H;
		public List<City> I;
		public List<City> J;
		public List<City> K;
		public List<City> L;
		public List<City> M;
		public List<City> N;
		public List<City> O;
		public List<City> P;
		public List<City> Q;
		public List<City> R;
		public List<City> S;
		public List<City> T;
		public List<City> U;
		public List<City> V;
		public List<City> W;
		public List<City> X;
		public List<City> Y;
		public List<City> Z;
	}

	/**
	 * nameEn is the pinyin name and must begin with the city's section letter (upper case).
	 * cityType "1" marks a city shown with the moon icon.
	 */
	public static class City implements Serializable {
		private static final long serialVersionUID = 2310538472315566803L;
		public String cityId;
		public String name;
		/**
		 * Must begin with the same upper-case letter as the list that holds the city.
		 */
		public String nameEn;
		public String nameCn;
		public String cityType;
		public String isHot;
		/**
		 * Coordinates come as strings and must be parsed before any numeric use.
		 */
		public String latitude;
		public String longitude;
		public String areaId;
	}
}
