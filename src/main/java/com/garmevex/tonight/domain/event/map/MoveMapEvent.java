package com.garmevex.tonight.domain.event.map;

/**
 * 
 * 移动地图
 * 
 */
public class MoveMapEvent {
	
	/*
	 * 是否查询 isSearch true 查询
	 */
	public boolean isSearch = false;
	
	/**
	 * Leaves isSearch false: the map moves without querying hotels.
	 */
	public MoveMapEvent(){}
	
	public MoveMapEvent(boolean isSearch){
		this.isSearch = isSearch;
	}
	
}
