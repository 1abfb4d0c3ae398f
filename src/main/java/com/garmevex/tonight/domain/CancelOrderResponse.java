package com.garmevex.tonight.domain;

/**
 * 取消订单
 * 
 */
public class CancelOrderResponse extends HttpResponse {
}
