package com.obroro.piaoyang.controller.map;

import com.obroro.piaoyang.model.PositionEntity;

/**
 * 定位接口
 *
 */
public interface OnLocationGetListener {
	
	/**
	 * 定位结果返回
	 * @param positionEntity
	 */
	public void onLocationGet(PositionEntity positionEntity);
	
	
	/**
	 * 逆地址编码返回
	 * @param positionEntity
	 */
	public void onRegecodeGet(PositionEntity positionEntity);

}
