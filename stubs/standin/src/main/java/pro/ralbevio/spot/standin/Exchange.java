// Stand-in for the exchange's matching engine: assets, pairs, balances, fees and orders, on the stand-in's Looper thread.
package pro.ralbevio.spot.standin;

import io.bitzmart.trading.Product;
import io.bitzmart.trading.events.OrderBookUpdate;
import io.bitzmart.trading.requests.LimitOrder;
import io.bitzmart.trading.requests.MCancelAllOrdersRequest;
import io.bitzmart.trading.requests.MCancelOrderRequest;
import io.bitzmart.trading.requests.MarketOrder;
import io.bitzmart.trading.requests.Order;
import io.bitzmart.trading.results.MOrderFilledImmediately;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;

import com.alibaba.fastjson.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pro.ralbevio.spot.common.PairConfig;
import pro.ralbevio.spot.common.commands.MAddAssetCommand;
import pro.ralbevio.spot.common.commands.MAddPairCommand;
import pro.ralbevio.spot.common.commands.MBasicCommand;
import pro.ralbevio.spot.common.commands.MRemoveAssetCommand;
import pro.ralbevio.spot.common.commands.MRemovePairCommand;
import pro.ralbevio.spot.common.commands.MTransferCommand;
import pro.ralbevio.spot.common.commands.MUpdateFeeSettingCommand;
import pro.ralbevio.spot.common.requests.SpotLimitOrder;
import pro.ralbevio.spot.common.requests.SpotMarketOrder;
import pro.ralbevio.spot.common.requests.SpotStopLimitOrder;
import pro.ralbevio.spot.common.requests.SpotStopOrder;
import pro.ralbevio.spot.common.requests.SpotTakeProfitLimitOrder;
import pro.ralbevio.spot.common.requests.SpotTakeProfitOrder;
import pro.ralbevio.spot.common.requests.SpotTrailingStopOrder;

/**
 * Market and limit orders match resting limit orders of the other side, best price then time, at
 * the resting price; a limit remainder rests, a market remainder is cancelled; trigger kinds stay
 * active. A fill moves base from seller to buyer and its cost from buyer to seller; each side's fee
 * (its maker or taker rate times the cost) is taken from its quote balance. No holds.
 */
public class Exchange {
    private static final Logger log = LoggerFactory.getLogger(Exchange.class);

    public static final int OPEN = 0, REJECTED = 1, CANCELLED = 2, FILLED = 3;
    public static final int DONE = 0, REFUSED = 1;

    private record Fee(BigDecimal maker, BigDecimal taker) {
    }

    private static final class Pair {
        final PairConfig config;
        final Product product;
        final int baseId;
        final int quoteId;
        final TreeMap<Long, ArrayDeque<Entry>> bids = new TreeMap<>(Comparator.reverseOrder());
        final TreeMap<Long, ArrayDeque<Entry>> asks = new TreeMap<>();
        long updateId;
        long tradeId;

        Pair(PairConfig config, int baseId, int quoteId) {
            this.config = config;
            product = new Product(config);
            this.baseId = baseId;
            this.quoteId = quoteId;
        }
    }

    /** An order and what it has done so far (raw quantities unsigned). */
    private static final class Entry {
        final Order order;
        final Pair pair;
        final boolean buy;
        long remaining;
        /** Quote left to spend or receive of a market order sized by funds, else null. */
        BigDecimal fundsLeft;
        int status = OPEN;
        long executedQty;
        BigDecimal executedCost = BigDecimal.ZERO;
        BigDecimal fee = BigDecimal.ZERO;

        Entry(Order order, Pair pair) {
            this.order = order;
            this.pair = pair;
            long funds = order instanceof MarketOrder m ? m.getFunds() : 0;
            buy = (order.getQuantity() != 0 ? order.getQuantity() : funds) > 0;
            remaining = Math.abs(order.getQuantity());
            if (order.getQuantity() == 0 && funds != 0) {
                fundsLeft = pair.product.toFunds(Math.abs(funds));
            }
        }

        boolean isTrigger() {
            return order.getClass() != SpotMarketOrder.class && order.getClass() != SpotLimitOrder.class;
        }

        /** The raw quantity this order can still take at that raw price. */
        long takeable(long price) {
            Product p = pair.product;
            return fundsLeft == null ? remaining
                    : p.toRawQuantity(fundsLeft.divide(p.toPrice(price), p.getBaseScale(), RoundingMode.DOWN));
        }

        void add(long qty, BigDecimal cost, BigDecimal fee) {
            executedQty += qty;
            executedCost = executedCost.add(cost);
            this.fee = this.fee.add(fee);
            if (fundsLeft == null) {
                remaining -= qty;
            } else {
                fundsLeft = fundsLeft.subtract(cost);
            }
        }

        /** The userdata order JSON (without version), in decimals of the pair. */
        JSONObject toJSON() {
            Product p = pair.product;
            JSONObject j = new JSONObject();
            j.put("t", order.getTime());
            j.put("ui", order.getUserId());
            j.put("pi", order.getProductId());
            j.put("ps", p.getSymbol());
            j.put("oi", order.getOrderId());
            j.put("coi", order.getClientOrderId());
            j.put("q", p.toQuantity(order.getQuantity()));
            j.put("stp", order.getSelfTradePrevention());
            j.put("s", status);
            j.put("r", 0);
            j.put("eq", p.toQuantity(executedQty));
            j.put("ec", executedCost);
            j.put("f", fee);
            String ts = "market";
            if (order instanceof LimitOrder l) {
                ts = "limit";
                j.put("p", p.toPrice(l.getPrice()));
                j.put("vq", p.toQuantity(l.getVisibleQty()));
                j.put("tif", l.getTimeInForce());
                j.put("ca", 0);
                j.put("po", l.isPostOnly());
            }
            if (order instanceof SpotStopOrder s) {
                ts = "stop";
                j.put("tp", p.toPrice(s.getTriggerPrice()));
            } else if (order instanceof SpotTakeProfitOrder s) {
                ts = "take-profit";
                j.put("tp", p.toPrice(s.getTriggerPrice()));
            } else if (order instanceof SpotTrailingStopOrder s) {
                ts = "trailing-stop";
                j.put("tv", p.toPrice(s.getTrailingValue()));
            } else if (order instanceof SpotStopLimitOrder s) {
                ts = "stop-limit";
                j.put("tp", p.toPrice(s.getTriggerPrice()));
            } else if (order instanceof SpotTakeProfitLimitOrder s) {
                ts = "take-profit-limit";
                j.put("tp", p.toPrice(s.getTriggerPrice()));
            }
            if (isTrigger()) {
                j.put("g", 0); // never triggered
            }
            j.put("ts", ts);
            return j;
        }
    }

    private final UserDataServer mUserData;
    private final List<MarketListener> mListeners = new ArrayList<>();
    private final Map<String, Integer> mAssetIds = new HashMap<>();
    private final Map<Integer, String> mAssetSymbols = new HashMap<>();
    private final Map<Integer, Pair> mPairs = new LinkedHashMap<>();
    private final Map<String, Fee> mFees = new HashMap<>();
    /** Per user, per asset id, the available balance. */
    private final Map<Long, Map<Integer, BigDecimal>> mBalances = new HashMap<>();
    private final Map<Long, Entry> mActive = new LinkedHashMap<>();
    private int mNextAssetId = 1;
    private long mNextResultId = 1;

    public Exchange(UserDataServer userData) {
        mUserData = userData;
    }

    public void addMarketListener(MarketListener listener) {
        mListeners.add(listener);
    }

    /** Applies an admin command; false when it is refused (logged). */
    public boolean apply(MBasicCommand command) {
        if (command instanceof MAddAssetCommand c) {
            if (mAssetIds.containsKey(c.assetSymbol)) {
                return refuse(command, "asset " + c.assetSymbol + " exists");
            }
            int id = mNextAssetId++;
            mAssetIds.put(c.assetSymbol, id);
            mAssetSymbols.put(id, c.assetSymbol);
            log.info("Added asset {} as id {}", c.assetSymbol, id);
            mListeners.forEach(l -> l.onAssetAdded(id, c.assetSymbol));
        } else if (command instanceof MRemoveAssetCommand c) {
            Integer id = mAssetIds.remove(c.assetSymbol);
            if (id == null) {
                return refuse(command, "unknown asset " + c.assetSymbol);
            }
            mAssetSymbols.remove(id);
            log.info("Removed asset {} (id {})", c.assetSymbol, id);
            mListeners.forEach(l -> l.onAssetRemoved(id));
        } else if (command instanceof MAddPairCommand c) {
            PairConfig config = PairConfig.parseJSON(c.config);
            Integer baseId = mAssetIds.get(config.getBase());
            Integer quoteId = mAssetIds.get(config.getQuote());
            if (baseId == null || quoteId == null || mPairs.containsKey(config.getId()) || pair(config.getSymbol()) != null) {
                return refuse(command, "pair " + c.config + " has an unknown asset, or its id or symbol is taken");
            }
            mPairs.put(config.getId(), new Pair(config, baseId, quoteId));
            log.info("Added pair {}", c.config);
            mListeners.forEach(l -> l.onPairAdded(config));
        } else if (command instanceof MRemovePairCommand c) {
            Pair pair = pair(c.pairSymbol);
            if (pair == null) {
                return refuse(command, "unknown pair " + c.pairSymbol);
            }
            cancelWhere(e -> e.pair == pair);
            mPairs.remove(pair.config.getId());
            log.info("Removed pair {} (id {})", c.pairSymbol, pair.config.getId());
            mListeners.forEach(l -> l.onPairRemoved(pair.config.getId()));
        } else if (command instanceof MTransferCommand c) {
            Integer assetId = mAssetIds.get(c.assetSymbol);
            if (assetId == null || c.amount == null) {
                return refuse(command, "unknown asset " + c.assetSymbol + " or no amount");
            }
            log.info("Transfer {}: {} {} to user {}", c.commandId, c.amount.toPlainString(), c.assetSymbol, c.userId);
            credit(c.userId, assetId, c.amount);
        } else if (command instanceof MUpdateFeeSettingCommand c) {
            mFees.put(c.userId + "/" + c.pairId, new Fee(c.makerFee, c.takerFee));
            log.info("Fee setting {}: user {} pair {} maker {} taker {}", c.commandId, c.userId, c.pairId, c.makerFee, c.takerFee);
        } else {
            return refuse(command, "unknown command");
        }
        return true;
    }

    private boolean refuse(MBasicCommand command, String why) {
        log.warn("Refused {}: {}", command.getClass().getSimpleName(), why);
        return false;
    }

    private Pair pair(String symbol) {
        return mPairs.values().stream().filter(p -> p.config.getSymbol().equals(symbol)).findFirst().orElse(null);
    }

    public void placeOrder(Order order) {
        String kind = order.getClass().getSimpleName();
        Pair pair = mPairs.get(order.getProductId());
        if (pair == null) {
            log.info("Refused {} {} of user {}: unknown pair id {}", kind, order.getOrderId(), order.getUserId(), order.getProductId());
            mUserData.requestResult(order.getOrderId(), REFUSED);
            return;
        }
        Entry e = new Entry(order, pair);
        if (e.remaining == 0 && e.fundsLeft == null) {
            e.status = REJECTED; // no size
        } else if (e.isTrigger()) {
            mActive.put(order.getOrderId(), e);
        } else if (match(e, order instanceof LimitOrder l ? l.getPrice() : 0)) {
            e.status = FILLED;
        } else if (order instanceof LimitOrder l) {
            (e.buy ? pair.bids : pair.asks).computeIfAbsent(l.getPrice(), k -> new ArrayDeque<>()).add(e);
            mActive.put(order.getOrderId(), e);
            bookChanged(pair, e.buy, l.getPrice());
        } else {
            e.status = CANCELLED;
        }
        log.info("Applied {} {} of user {} on {}: quantity {}, status {}, executed {}", kind, order.getOrderId(),
                order.getUserId(), pair.config.getSymbol(), pair.product.toQuantity(order.getQuantity()).toPlainString(),
                e.status, pair.product.toQuantity(e.executedQty).toPlainString());
        mUserData.orderChanged(e.toJSON(), e.status != OPEN);
        mUserData.requestResult(order.getOrderId(), e.status == REJECTED ? REFUSED : DONE);
    }

    /** Matches the taker against the other side up to the raw limit price (0: any); true when it is filled. */
    private boolean match(Entry t, long limit) {
        Pair pair = t.pair;
        TreeMap<Long, ArrayDeque<Entry>> book = t.buy ? pair.asks : pair.bids;
        while (true) {
            if (t.fundsLeft == null && t.remaining == 0) {
                return true;
            }
            Map.Entry<Long, ArrayDeque<Entry>> best = book.firstEntry();
            if (best == null || (limit > 0 && (t.buy ? best.getKey() > limit : best.getKey() < limit))) {
                return false;
            }
            long price = best.getKey();
            Entry m = best.getValue().peekFirst();
            long qty = Math.min(m.remaining, t.takeable(price));
            if (qty == 0) {
                return true; // the funds cannot buy one more unit
            }
            Product p = pair.product;
            BigDecimal cost = p.toPrice(price).multiply(p.toQuantity(qty));
            BigDecimal takerFee = fee(t, cost, false);
            BigDecimal makerFee = fee(m, cost, true);
            t.add(qty, cost, takerFee);
            m.add(qty, cost, makerFee);
            settle(t, qty, cost, takerFee);
            settle(m, qty, cost, makerFee);
            if (m.remaining == 0) {
                m.status = FILLED;
                best.getValue().pollFirst();
                if (best.getValue().isEmpty()) {
                    book.remove(price);
                }
                mActive.remove(m.order.getOrderId());
            }
            mUserData.orderChanged(m.toJSON(), m.status != OPEN);
            bookChanged(pair, !t.buy, price);
            MOrderFilledImmediately fill = new MOrderFilledImmediately(System.currentTimeMillis(), mNextResultId++,
                    t.order.getUserId(), pair.config.getId(), t.order.getOrderId(), m.order.getOrderId(), ++pair.tradeId,
                    price, t.buy ? qty : -qty, takerFee, t.buy ? 1 : 2);
            mListeners.forEach(l -> l.onTrade(pair.config.getId(), fill));
        }
    }

    private BigDecimal fee(Entry e, BigDecimal cost, boolean maker) {
        Fee fee = mFees.get(e.order.getUserId() + "/" + e.pair.config.getId());
        BigDecimal rate = fee == null ? null : maker ? fee.maker() : fee.taker();
        return cost.multiply(rate == null ? BigDecimal.ZERO : rate).setScale(e.pair.product.getQuoteScale(), RoundingMode.HALF_UP);
    }

    private void settle(Entry e, long qty, BigDecimal cost, BigDecimal fee) {
        BigDecimal base = e.pair.product.toQuantity(qty);
        credit(e.order.getUserId(), e.pair.baseId, e.buy ? base : base.negate());
        credit(e.order.getUserId(), e.pair.quoteId, (e.buy ? cost.negate() : cost).subtract(fee));
    }

    private void credit(long userId, int assetId, BigDecimal amount) {
        BigDecimal balance = mBalances.computeIfAbsent(userId, k -> new HashMap<>()).merge(assetId, amount, BigDecimal::add);
        mUserData.accountChanged(userId, assetId, mAssetSymbols.get(assetId), balance);
    }

    /** Sends the level's new total (0 when gone) to the listeners. */
    private void bookChanged(Pair pair, boolean bid, long price) {
        ArrayDeque<Entry> level = (bid ? pair.bids : pair.asks).get(price);
        long total = level == null ? 0 : level.stream().mapToLong(e -> e.remaining).sum();
        OrderBookUpdate update = new OrderBookUpdate(++pair.updateId, bid ? 1 : 0, price, total);
        mListeners.forEach(l -> l.onOrderBookUpdate(pair.config.getId(), update));
    }

    /** By order id when > 0, else by client order id, among the user's active orders. */
    public void cancelOrder(MCancelOrderRequest request) {
        Entry e = request.orderId > 0 ? mActive.get(request.orderId)
                : mActive.values().stream().filter(a -> a.order.getUserId() == request.userId && request.clientOrderId != null
                        && !request.clientOrderId.isEmpty() && request.clientOrderId.equals(a.order.getClientOrderId()))
                        .findFirst().orElse(null);
        boolean found = e != null && e.order.getUserId() == request.userId;
        log.info("Cancel request {} of user {} for order {} / '{}': {}", request.getRequestId(), request.userId,
                request.orderId, request.clientOrderId, found ? "cancelled" : "unknown order");
        if (found) {
            cancel(e);
        }
        mUserData.requestResult(request.getRequestId(), found ? DONE : REFUSED);
    }

    /** The user's active orders on one pair, or on all pairs when productId is 0. */
    public void cancelAllOrders(MCancelAllOrdersRequest request) {
        boolean known = request.productId == 0 || mPairs.containsKey(request.productId);
        int count = known ? cancelWhere(e -> e.order.getUserId() == request.userId
                && (request.productId == 0 || e.pair.config.getId() == request.productId)) : 0;
        log.info("Cancel-all request {} of user {} on pair id {}: {}", request.getRequestId(), request.userId,
                request.productId, known ? count + " cancelled" : "unknown pair");
        mUserData.requestResult(request.getRequestId(), known ? DONE : REFUSED);
    }

    private int cancelWhere(Predicate<Entry> filter) {
        List<Entry> found = mActive.values().stream().filter(filter).toList();
        found.forEach(this::cancel);
        return found.size();
    }

    private void cancel(Entry e) {
        mActive.remove(e.order.getOrderId());
        e.status = CANCELLED;
        if (e.order instanceof LimitOrder l) {
            ArrayDeque<Entry> level = (e.buy ? e.pair.bids : e.pair.asks).get(l.getPrice());
            if (level != null && level.remove(e)) {
                if (level.isEmpty()) {
                    (e.buy ? e.pair.bids : e.pair.asks).remove(l.getPrice());
                }
                bookChanged(e.pair, e.buy, l.getPrice());
            }
        }
        mUserData.orderChanged(e.toJSON(), true);
    }
}
