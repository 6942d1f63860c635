/*
 * Holds the filter and paging fields of an order query. Lombok @Data generates accessors for them,
 * including for the private orderId.
 */
package pro.ralbevio.spot.historicaldata.request;

import lombok.Data;

@Data
public class QuerySpotOrderRequest {

    //用户id
    public long userId;

    //交易对
    public int pairId;

    public long beforeTime;

    public long endTime;

    public long beforeId;

    public long afterId;

    //匹配状态
    public int status;

    //交易类型
    public String type;

    //每页最大值
    public int limit;

    //指定单个订单
    private long orderId;


}
