/*
 * Response whose result holds the server's description texts, each a nullable string;
 * DescriptionManager returns a bundled resource for any text it reads that is null.
 */
package com.garmevex.tonight.domain;

public class DescriptionResponse extends HttpResponse {
    
    /** 结果 */
    public DescResult result;
    
    /**
     * DescriptionManager reads six of these fields: order detail ticket, guarantee-cancel warning,
     * my cash, my ticket, and the male and female texts.
     */
    public static class DescResult {
    	
    	/*
    	 * 我的返利页面提示描述，原生返回String
    	 */
    	public String myCashDesc;
    	/*
    	 * 我的优惠券页面提示描述，原生发送String
    	 */
    	public String myTicketDesc;
    	/*
    	 * 订单使用优惠券规则描述，原生返回String
    	 */
    	public String orderUseTicketDesc;
    	/*
    	 * 预授订单使用优惠券规则描述，原生返回String
    	 */
    	public String prepaidOrderUseTicketDesc;
    	
    	/*
    	 * 订单详情优惠券描述，原生返回String
    	 */
    	public String orderDetailTicketDesc;
    	
    	/*
    	 * 预授订单详情优惠券描述，原生返回String
    	 */
    	public String orderDetailPrepaidTicketDesc;

    	/*
    	 * 保值险弹出框描述，原生发送String
    	 */
    	public String userBzxDescMale; //男
    	public String userBzxDescFemale; //女
    	
    	/*
    	 * 保值险微博推广文案描述，原生接口返回String
    	 */
    	public String userBzxWeiboDesc; //保值险
    	
    	/*
    	 * 取消担保订单弹出提示信息
    	 */
    	public String guaOrderCanelWarningMsg;
    	
    	/*
    	 * 提现申请文字描述，原生接收String
    	 */
    	public String cashInfo;
    	
    	/*
    	 * 新浪微博推广里具体文案，原生根据需求使用：
    	 */
    	public String sinaWeiboMessage;
    	
    	/*
    	 * 预授购买成功后对HOTELVP的文案
    	 */
    	public String sinaWeiboMessage_garmevexHour;
    	
    	
    
    }
}
