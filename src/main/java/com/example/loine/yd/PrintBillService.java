/*
 * Turns JSON text delivered in an intent into a printed ticket on the device's built-in printer,
 * then reports the outcome. onHandleIntent parses the "content" extra, picks one layout method by
 * the "type" extra, and maps the integer that the layout method gets back from printPage to a
 * message that is shown as a long toast and sent as a broadcast. Each layout method calls
 * setupPage with width 384 before drawing anything, and calls printPage last. In between, its
 * drawTextEx, drawBarcode or drawBitmap calls move a local top coordinate down by each returned
 * height plus fixed gaps. All layouts share the one PrinterManager created in onCreate, with
 * formatDecimal for amounts and getX for horizontal centring.
 */
package com.example.loine.yd;

import android.app.IntentService;
import android.content.Intent;
import android.device.PrinterManager;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import java.math.BigDecimal;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Prints one ticket per intent from the JSON in the "content" extra, chosen by the "type" extra: 0
 * printLineUp, 1 printUserTicket, 2 printRechargeTicket, 3 printDishMarkingTicket, 4
 * printStatisticsTicket, 5 printConsumptionTicket. IntentService handles intents one at a time on
 * a worker thread, so one ticket's page setup, drawing and printPage never interleave with
 * another's.
 */
public class PrintBillService extends IntentService {
    /**
     * Every layout method uses this printer. Because the worker handles one intent at a time, each
     * page is set up, drawn and printed before the next setupPage call on this object.
     */
    private PrinterManager printer;

    /**
     * IntentService passes this name to the worker thread it creates for onHandleIntent.
     */
    public PrintBillService() {
        super("bill");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Built once per service instance, before any intent reaches onHandleIntent, so the layout
        // methods can assume it is set.
        printer=new PrinterManager();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        Log.i("debug","开始打印");

        // The JSON keys differ for each type. The layout methods read them with get, so a missing
        // key throws JSONException, which the catch below handles.
        String data=intent.getStringExtra("content");
        // A missing "type" extra defaults to 0, which selects the line-up slip.
        int type=intent.getIntExtra("type",0);
        JSONObject json;
        try {
            json = new JSONObject(data);
            final int ret;
            // Types outside 0 to 5 print nothing and set ret to -256, so listeners get the same
            // code and text as an unknown printer error.
            if (type==0){
                ret=printLineUp(json);
            }else if (type==1){
                ret=printUserTicket(json);
            }else if (type==2){
                ret=printRechargeTicket(json);
            }else if (type==3){
                ret=printDishMarkingTicket(json);
            }else if(type==4){
                ret=printStatisticsTicket(json);
            }else if(type==5){
                ret=printConsumptionTicket(json);
            }else {
                ret=-256;
            }
            final String tip;
            // 0 means the page printed. The listed negative codes map to out of paper,
            // overheating, low voltage, busy, unknown error and driver error, and any other value
            // gets a generic failure text.
            switch (ret){
                case 0:
                    tip = "打印成功";
                    break;
                case -1:
                    tip = "打印机的纸用完了";
                    break;
                case -2:
                    tip = "打印机过热";
                    break;
                case -3:
                    tip = "打印机处于欠压状态";
                    break;
                case -4:
                    tip = "打印机当前占线";
                    break;
                case -256:
                    tip = "打印机未知错误";
                    break;
                case -257:
                    tip = "打印机驱动程序错误";
                    break;
                default:
                    tip = "打印失败";
                    break;
            }
            // onHandleIntent runs on the IntentService worker thread, so the toast is posted to
            // the main looper, where Toast can be shown.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(),tip,Toast.LENGTH_LONG).show();
                }
            });
            // Receivers registered for the "android.prnt.message" action get the raw return code
            // in the "ret" extra, including -256 for an unsupported type.
            Intent intentMsg = new Intent("android.prnt.message");
            intentMsg.putExtra("ret", ret);
            sendBroadcast(intentMsg);
        } catch (JSONException | NumberFormatException e) {
            // A missing key, an amount that is not a number or other malformed content ends here.
            // Nothing after the failing call is drawn or printed, and neither the toast nor the
            // broadcast is sent.
            e.printStackTrace();
        }

    }

    /**
     * 排号打印
     * @param json
     * @return
     * @throws JSONException
     */
    private int printLineUp(JSONObject json) throws JSONException {
        // blankLine is the gap added after the heading rows; blankText is the larger gap placed
        // around the queue number and the QR block.
        int blankLine=10;
        int blankText=20;
        // This layout passes -1 as the page height, while the other layouts compute a height from
        // their content before drawing.
        printer.setupPage(384, -1);
        int top = 0;
        // 标题
        top += printer.drawTextEx(json.get("storename").toString(), getX(json.get("storename").toString(),384,25), top, 384, -1,
                "simsun", 25 + 5, 0, 0x01, 0) + blankLine;
        // 排号
        top += printer.drawTextEx("排号单 ", getX("排号单",384,20), top, 384, -1,
                "simsun", 25, 0, 0x00, 0) + blankLine;

        // top moves only by this separator's height, with no extra gap, so the time row sits
        // directly under the rule.
        top += printer.drawTextEx("------------------------------------------------", 0, top, -1,
                -1, "simsun", 25, 0, 0, 0);

        top += printer.drawTextEx("取号时间：" + json.get("getnumTime").toString(), 5, top, -1, -1,
                "simsun", 20, 0, 0, 0) + blankLine;
        // The phone value is drawn bare, without a label, and with no gap before the following
        // rule.
        top += printer.drawTextEx(json.get("phone").toString(), 5, top, -1, -1,
                "simsun", 20, 0, 0, 0);
        top += printer.drawTextEx("------------------------------------------------", 0, top, -1,
                -1, "simsun", 25, 0, 0, 0) + blankText;

        // 号码
        top += printer.drawTextEx(json.get("num").toString(), 192 - ((json.get("num").toString().length() - 3) / 2 + 3) / 2 * 56 - 34, top, -1, -1,
                "simsun", 60, 0, 0x01, 0) + blankText;

        // The "wait" value is inserted between the brackets as given, so any text is accepted, not
        // only a count.
        top += printer.drawTextEx("您前面还有【" + json.get("wait").toString() + "】桌客人在等候...", 5, top, -1,
                -1, "simsun", 22, 0, 0, 0);
        top += printer.drawTextEx("------------------------------------------------", 0, top, -1,
                -1, "simsun", 25, 0, 0, 0);

        // Each newline-separated piece of "tip" becomes its own row, with 5 added after it. An
        // empty tip still draws one empty row, because splitting "" yields a one-element array.
        String[] str = json.get("tip").toString().split("\n");
        for (String aStr : str) {
            top += printer.drawTextEx(aStr, 5, top, -1, -1, "simsun", 20, 0, 0, 0) + 5;
        }

        top += blankText;
        // 二维码
        top += printer.drawBarcode(json.get("url").toString(), 108, top, 58, 6, 0x00,
                0x00) + blankText;
        // The 130 added after the caption leaves blank space at the end of the page before
        // printing.
        top += printer.drawTextEx("怕过号　扫一扫", 108, top, -1, -1, "simsun", 25, 0, 0x01, 0) + 130;

        // The logged figure is top plus the height of a blank run drawn at the current top. That
        // drawTextEx call also lands on the page, so removing the log also removes that final
        // blank row.
        Log.i("debug","最大长度（高度）："+ (top + printer.drawTextEx("     ", 0,top, -1,
                -1, "simsun", 25, 0, 0, 0)));

        // onHandleIntent maps this return code to a message and broadcasts it. Only 0 counts as
        // success there.
        return printer.printPage(0);
    }

    /**
     * 用户小票
     * @param json
     * @return
     * @throws JSONException
     */
    private int printUserTicket(JSONObject json ) throws JSONException {
        // blankLine (20) is halved after the header rows, and added whole after an odd final
        // payment row and before the QR area.
        int blankLine=20;//空行
        int top = 0;

        // getJSONArray throws JSONException when either key is missing or not an array. That
        // happens before setupPage, so nothing reaches the printer.
        JSONArray arrCp = json.getJSONArray("dishes_list");
        JSONArray arrPay = json.getJSONArray("pay_way_list");

        //是否添加二维码
        int qrCodeHeight=0;
        // An empty qrCode leaves qrCodeHeight at 0 and skips the QR block drawn later. The same
        // test is repeated there, so the two must change together.
        if (!json.get("qrCode").toString().equals("")){
            qrCodeHeight=280;
        }
        // cpNumber counts the rows dishes take beyond their name line. A non-empty
        // spec_requirement or remarks adds one row, plus one more when that text has 10 or more
        // characters. For example, a dish with a 4-character spec and a 12-character remark adds 1
        // + 2 = 3.
        int cpNumber=0;
        for (int i = 0; i < arrCp.length(); i++) {
            JSONObject obj = (JSONObject) arrCp.get(i);
            if (!obj.get("spec_requirement").toString().equals("")){
                cpNumber++;
                if (obj.get("spec_requirement").toString().length()>=10){
                    cpNumber++;
                }
            }
            if (!obj.get("remarks").toString().equals("")){
                cpNumber++;
                if (obj.get("remarks").toString().length()>=10){
                    cpNumber++;
                }
            }

        }
        //+460+50+150
        int addHeight=660;
        int lineHeight=25;

        // Page height is fixed space plus one 25-high slot per dish, payment entry and extra dish
        // row. For example, 3 dishes, 2 payments, cpNumber 3 and a QR code give 280 + 660 +
        // (3+2+3)*25 = 1140. The estimate never reads top, so rows added to the drawing below need
        // a matching term here.
        printer.setupPage(384, qrCodeHeight+addHeight+(arrCp.length()+arrPay.length()+cpNumber)*lineHeight);

        // 标题
        top += printer.drawTextEx(json.get("stores_name").toString(), 150 - (json.get("stores_name").toString().length() / 2) * 14,
                top, 384, -1, "simsun", 25, 0, 0, 0) + blankLine/2;

        top += printer.drawTextEx("地址：" + json.get("address").toString(), 5, top, 379, -1, "simsun",
                20, 0, 0, 0) + blankLine/2;
        top += printer.drawTextEx("电话：" + json.get("phone").toString(), 94, top, -1, -1,
                "simsun", 20, 0, 0, 0) + 15;

        // The table name at size 37 is centred from 150 by 9 per character. A 4-character name
        // gives 150 - 4*18/2 = 114.
        top += printer.drawTextEx(json.get("tables_name").toString(),150 - (json.get("tables_name").toString().length() * 18/2),
                top, -1, -1, "simsun", 37,
                0, 0x01, 0) + 15;
        top += printer.drawTextEx("订单号：" + json.get("order_number").toString(), 5, top, -1,
                -1, "simsun", 18, 0, 0, 0) + 5;
        top += printer.drawTextEx("人数：" + json.get("people_number").toString(), 5, top, -1,
                -1, "simsun", 18, 0, 0, 0) + 5;

        top += printer.drawTextEx("------------------------------------------------", 0, top, -1,
                -1, "simsun", 18, 0, 0, 0);

        // In the column header row, only the last label's call moves top, so all four labels share
        // one row at x 5, 192, 246 and 310.
        printer.drawTextEx("名称", 5,  top,-1, -1, "simsun", 18, 0, 0, 0);
        printer.drawTextEx("数量", 192, top, -1, -1, "simsun", 18,0, 0, 0);
        printer.drawTextEx("金额", 246, top, -1, -1, "simsun", 18, 0, 0, 0);
        top += printer.drawTextEx("小计", 310, top, -1, -1, "simsun", 18, 0, 0, 0);

        top += printer.drawTextEx("------------------------------------------------", 0, top, -1,
                -1, "simsun", 18, 0, 0, 0) + 5;

        // For each dish, num, unit_price and price are drawn at the current top without moving it.
        // The name is drawn last in a 192-wide box, and its returned height moves top, so the next
        // dish starts below the name's full height.
        for (int i = 0; i < arrCp.length(); i++) {
            JSONObject obj = (JSONObject) arrCp.get(i);
            printer.drawTextEx(obj.get("num").toString(), 207, top, -1, -1, "simsun",
                    20, 0, 0, 0);
            printer.drawTextEx(obj.get("unit_price").toString(), 246, top, -1, -1, "simsun",
                    18, 0, 0, 0);
            printer.drawTextEx(obj.get("price").toString(), 310, top, -1, -1, "simsun", 18,
                    0, 0, 0);
            top += printer.drawTextEx(obj.get("name").toString(), 5, top, 192, -1, "simsun", 20, 0, 0, 0) + 5;
            // spec_requirement and remarks are indented to x 19 in a 178-wide box and drawn only
            // when non-empty. These are the same rows counted in cpNumber.
            if (!obj.get("spec_requirement").toString().equals("")){
                top += printer.drawTextEx(obj.get("spec_requirement").toString(), 19, top, 178, -1, "simsun", 18, 0, 0, 0) + 5;
            }
            if (!obj.get("remarks").toString().equals("")){
                top += printer.drawTextEx(obj.get("remarks").toString(), 19, top, 178, -1, "simsun", 18, 0, 0, 0) + 5;
            }
        }

        // The member card rule and line appear only when card_num is non-empty.
        if (!json.get("card_num").toString().equals("")){
            top += printer.drawTextEx("------------------------------------------------", 0, top, -1,
                    -1, "simsun", 18, 0,0, 0) + 5;
            top += printer.drawTextEx("会员卡号：" + json.get("card_num").toString(), 190, top, -1, -1,
                    "simsun", 18, 0, 0, 0) + 15;
        }

        top += printer.drawTextEx("------------------------------------------------", 0, top, -1,
                -1, "simsun", 25, 0, 0x01, 0);

        // Every amount passes through formatDecimal, so each must be numeric text. A non-numeric
        // value stops the ticket with a NumberFormatException, which onHandleIntent catches.
        top += printer.drawTextEx("总金额：" + formatDecimal(json.get("total").toString()) + "元", 5, top, -1, -1,
                "simsun", 18, 0, 0, 0) + 5;

        // The gift amount on the left and the discount at x 246 share one row. Only the discount
        // call moves top, and then 5 more is added.
        printer.drawTextEx("赠菜金额：" + formatDecimal(json.get("give_price").toString()) + "元", 5, top, -1, -1,
                "simsun", 18, 0, 0, 0);
        top += printer.drawTextEx("优惠：" + formatDecimal(json.get("discount_price").toString()) + "元", 246, top,-1, -1,
                "simsun", 18, 0, 0, 0);
        top += 5;

        top += printer.drawTextEx("实收金额：" + formatDecimal(json.get("printSubtotal").toString()) + "元", 5, top,
                -1, -1, "simsun", 25, 0, 0, 0);

        // With an empty pay_way_list, the separator and the whole payment block are skipped.
        if (arrPay.length()>0){
            top += printer.drawTextEx("------------------------------------------------", 0, top,
                    -1, -1, "simsun", 25, 0, 0x01, 0);
            for (int i = 0; i < arrPay.length(); i++) {
                JSONObject obj = (JSONObject) arrPay.get(i);

                // Payments are laid out two per row: even indices at x 5 leave top unchanged, and
                // odd indices at x 246 move it. With an odd count, the last entry has no partner
                // to move top, so blankLine is added instead. With 3 entries, 0 goes left, 1 goes
                // right and moves top, 2 goes left, and then top grows by 20.
                if (i%2==0){
                    printer.drawTextEx(obj.get("pay_name").toString()+"："+obj.get("total").toString(), 5, top,
                            -1, -1, "simsun", 18, 0, 0, 0);
                }else {
                    top+=printer.drawTextEx(obj.get("pay_name").toString()+"："+obj.get("total").toString(), 246, top,
                            -1, -1, "simsun", 18, 0, 0, 0);
                }
                if (i%2==0&&i==arrPay.length()-1){
                    top+=blankLine;
                }
            }
        }


        // The separator appears when either name is non-empty. Both names are then drawn on one
        // row, waiter at x 5 and pay_waiter at x 246, and only pay_waiter's call moves top.
        if (!json.get("pay_waiter").toString().equals("")||!json.get("waiter").toString().equals("")){
            top += printer.drawTextEx("------------------------------------------------", 0, top, -1,
                    -1, "simsun", 25, 0, 0x01, 0);
        }
        printer.drawTextEx(json.get("waiter").toString(), 5, top, -1, -1, "simsun",
                18, 0, 0, 0);
        top += printer.drawTextEx(json.get("pay_waiter").toString(), 246,top, -1, -1,
                "simsun", 18, 0, 0, 0);

        top +=blankLine+10;

        // This repeats the test at the top of the method, so the QR block is drawn exactly when
        // its 280 was reserved.
        if (!json.get("qrCode").toString().equals("")){
            // The image is scaled to 180 × 180 and drawn at x 90. top then moves by drawBitmap's
            // return plus another 180; qrCodeHeight reserves 280 for this block.
            Bitmap img = ImageUtil.getBitmap(json.get("qrCode").toString());
            Bitmap layerBitmap = Bitmap.createScaledBitmap(img, 180, 180, true);
            top+=printer.drawBitmap(layerBitmap, 90, top);
            top+=180;
        }
        // The time comes from the JSON "time" value, not from the device clock.
        top+=printer.drawTextEx(json.get("time").toString(), 85, top, -1, -1,
                "simsun", 20, 0, 0, 0);

        top += 5;
        top += printer.drawTextEx("欢迎下次光临", 120, top, -1, -1, "simsun", 18, 0, 0, 0);
        // 130 of trailing space follows the closing line before printing.
        top += 130;

        Log.i("debug","最大长度（高度）："+ (top + printer.drawTextEx("     ", 0,top, -1,
                -1, "simsun", 25, 0, 0, 0)));
        return printer.printPage(0);
    }

    /**
     * 打印实时对账报表
     */
    private int printStatisticsTicket(JSONObject json) throws JSONException {
        // blankLine (15) is doubled between the report's sections.
        int blankLine=15;
        int top = 0;

        // All three arrays must be present. Each entry in them adds one 30-high slot to the page
        // height.
        JSONArray receivables = json.getJSONArray("receivables");
        JSONArray unReceivables = json.getJSONArray("unReceivables");
        JSONArray customPayLog = json.getJSONArray("customPayLog");

        int lineHeight=30;

        // For example, 4 receivables, 1 refund and 2 custom payments give 1700 + 30*7 = 1910.
        printer.setupPage(384, 1700+lineHeight*(customPayLog.length()+receivables.length()+unReceivables.length()));

        //实时对账报表
        top += printer.drawTextEx("实时对账报表", 81, top, 384, -1, "simsun", 25+5, 0, 0x01, 0) + 10;


        // Uses the same centring rule as the other tickets: x is 150 minus 14 per pair of
        // characters.
        top += printer.drawTextEx(json.get("stores_name").toString(),150 - json.get("stores_name").toString().length()/2*14, top, 384, -1,
                "simsun", 25, 0, 0, 0) + blankLine;

        top += printer.drawTextEx("开始时间："+json.get("starTime").toString(), 5,top, 379, -1, "simsun", 20, 0, 0, 0) + 5;
        top += printer.drawTextEx("结束时间："+json.get("endTime").toString(), 5, top, 379, -1, "simsun", 20, 0, 0, 0) + 40;


        //订单统计
        top += printer.drawTextEx("-----------  订单营业统计  -----------", 5, top, -1, -1,
                "simsun", 20, 0, 0x01, 0) + blankLine*2;


        top += printer.drawTextEx("收款统计", 5, top, -1, -1,
                "simsun", 20, 0, 0x01, 0) + 5;
        top += printer.drawTextEx("------------------------------------------------", 0, top, -1,
                -1, "simsun", 18, 0, 0, 0) + 5;

        // In this three-column header, the method sits at x 5, the count at 128 and the amount at
        // 256. Only the amount label moves top.
        printer.drawTextEx("收款方式", 5,  top,-1, -1, "simsun", 18, 0, 0, 0);
        printer.drawTextEx("收款次数", 128, top, -1, -1, "simsun", 18,0, 0, 0);
        top += printer.drawTextEx("收款金额", 256, top, -1, -1, "simsun", 18, 0, 0, 0);
        top += printer.drawTextEx("------------------------------------------------", 0, top, -1,
                -1, "simsun", 18, 0, 0, 0) + 5;

        // For each entry, num and total are drawn first at the current top, then the name in a
        // 192-wide box whose height moves top.
        for (int i = 0; i < receivables.length(); i++) {
            JSONObject obj = (JSONObject) receivables.get(i);
            printer.drawTextEx(obj.get("num").toString(), 128, top, -1, -1, "simsun",
                    18, 0, 0, 0);
            printer.drawTextEx(obj.get("total").toString(), 256, top, -1, -1, "simsun",
                    18, 0, 0, 0);
            top += printer.drawTextEx(obj.get("name").toString(), 5, top, 192, -1, "simsun", 20, 0, 0, 0) + 5;
        }

        top += printer.drawTextEx("------------------------------------------------", 0, top, -1,
                -1, "simsun", 18, 0, 0, 0);
        // The totals row reads receivables_num and receivables_total from the top-level object.
        // They are printed as sent and are not summed from the array.
        printer.drawTextEx("总计：", 5,  top,-1, -1, "simsun", 18, 0, 0, 0);
        printer.drawTextEx(json.get("receivables_num").toString(), 128, top, -1, -1, "simsun", 18,0, 0, 0);
        top += printer.drawTextEx(json.get("receivables_total").toString(), 256, top, -1, -1, "simsun", 18, 0, 0, 0) + blankLine*2;

        top += printer.drawTextEx("退款统计", 5, top, -1, -1,
                "simsun", 20, 0, 0x01, 0) + 5;
        top += printer.drawTextEx("------------------------------------------------", 0, top, -1,
                -1, "simsun", 18, 0, 0, 0) + 5;

        printer.drawTextEx("退款方式", 5,  top,-1, -1, "simsun", 18, 0, 0, 0);
        printer.drawTextEx("退款次数", 128, top, -1, -1, "simsun", 18,0, 0, 0);
        top += printer.drawTextEx("退款金额", 256, top, -1, -1, "simsun", 18, 0, 0, 0);
        top += printer.drawTextEx("------------------------------------------------", 0, top, -1,
                -1, "simsun", 18, 0, 0, 0) + 5;

        // Refund rows repeat the receivables pattern, and their totals row reads unReceivables_num
        // and unReceivables_total.
        for (int i = 0; i < unReceivables.length(); i++) {
            JSONObject obj = (JSONObject) unReceivables.get(i);
            printer.drawTextEx(obj.get("num").toString(), 128, top, -1, -1, "simsun",
                    18, 0, 0, 0);
            printer.drawTextEx(obj.get("total").toString(), 256, top, -1, -1, "simsun",
                    18, 0, 0, 0);
            top += printer.drawTextEx(obj.get("name").toString(), 5, top, 192, -1, "simsun", 20, 0, 0, 0) + 5;
        }

        top += printer.drawTextEx("------------------------------------------------", 0, top, -1,
                -1, "simsun", 18, 0, 0, 0);
        printer.drawTextEx("总计：", 5,  top,-1, -1, "simsun", 18, 0, 0, 0);
        printer.drawTextEx(json.get("unReceivables_num").toString(), 128, top, -1, -1, "simsun", 18,0, 0, 0);
        top += printer.drawTextEx(json.get("unReceivables_total").toString(), 256, top, -1, -1, "simsun", 18, 0, 0, 0) + blankLine*2;

        top += printer.drawTextEx("堂食消费", 5, top, -1, -1,
                "simsun", 20, 0, 0x01, 0) + 5;
        top += printer.drawTextEx("------------------------------------------------", 0, top, -1,
                -1, "simsun", 18, 0, 0, 0) + 5;
        // Dine-in figures come in pairs. The right column at x 192 is drawn first without moving
        // top, and the left-column call then moves it. These amounts skip formatDecimal and print
        // exactly as sent.
        printer.drawTextEx("赠菜金额："+json.get("eat_give_price").toString(), 192,  top,-1, -1, "simsun", 18, 0, 0, 0);
        top += printer.drawTextEx("消费金额："+json.get("eat_total").toString(), 5, top, -1, -1, "simsun", 18,0, 0, 0) + 5;
        printer.drawTextEx("会员折扣："+json.get("eat_card_discount_price").toString(), 192,  top,-1, -1, "simsun", 18, 0, 0, 0);
        top += printer.drawTextEx("门店优惠："+json.get("eat_discount_price").toString(), 5, top, -1, -1, "simsun", 18,0, 0, 0) + 5;
        // The received-amount line stands alone on its row, which shifts the pairing of the rows
        // after it.
        top += printer.drawTextEx("实收金额："+json.get("eat_reality").toString(), 5, top, -1, -1, "simsun", 18, 0, 0, 0) + 5;

        printer.drawTextEx("消费人数："+json.get("eat_number").toString(), 192, top, -1, -1, "simsun", 18,0, 0, 0);
        top += printer.drawTextEx("消费台数："+json.get("eat_frequency").toString(), 5, top, -1, -1, "simsun", 18, 0, 0, 0) + 5;
        printer.drawTextEx("人均消费："+json.get("eat_avg").toString(), 192,  top,-1, -1, "simsun", 18, 0, 0, 0);
        top += printer.drawTextEx("桌均消费："+json.get("eat_frequencyAvg").toString(), 5, top, -1, -1, "simsun", 18,0, 0, 0) + 5;
        printer.drawTextEx("退菜金额："+json.get("eat_cancel_total").toString(), 192, top, -1, -1, "simsun", 18, 0, 0, 0);
        top += printer.drawTextEx("退菜数量："+json.get("eat_cancel_number").toString(), 5, top, -1, -1, "simsun", 18, 0, 0, 0) + blankLine*2;

        top += printer.drawTextEx("外带消费", 5, top, -1, -1,
                "simsun", 20, 0, 0x01, 0) + 5;
        top += printer.drawTextEx("------------------------------------------------", 0, top, -1,
                -1, "simsun", 18, 0, 0, 0) + 5;
        // The takeaway block repeats the dine-in layout, reading the besides_ keys instead of the
        // eat_ keys.
        printer.drawTextEx("赠菜金额："+json.get("besides_give_price").toString(), 192,  top,-1, -1, "simsun", 18, 0, 0, 0);
        top += printer.drawTextEx("消费金额："+json.get("besides_total").toString(), 5, top, -1, -1, "simsun", 18,0, 0, 0) + 5;
        printer.drawTextEx("会员折扣："+json.get("besides_card_discount_price").toString(), 192,  top,-1, -1, "simsun", 18, 0, 0, 0);
        top += printer.drawTextEx("门店优惠："+json.get("besides_discount_price").toString(), 5, top, -1, -1, "simsun", 18,0, 0, 0) + 5;
        top += printer.drawTextEx("实收金额："+json.get("besides_reality").toString(), 5, top, -1, -1, "simsun", 18, 0, 0, 0) + 5;

        printer.drawTextEx("消费人数："+json.get("besides_number").toString(), 192,  top,-1, -1, "simsun", 18, 0, 0, 0);
        top += printer.drawTextEx("消费台数："+json.get("besides_frequency").toString(), 5, top, -1, -1, "simsun", 18, 0, 0, 0) + 5;
        printer.drawTextEx("人均消费："+json.get("besides_avg").toString(), 192,  top,-1, -1, "simsun", 18, 0, 0, 0);
        top += printer.drawTextEx("桌均消费："+json.get("besides_frequencyAvg").toString(), 5, top, -1, -1, "simsun", 18,0, 0, 0) + 5;
        printer.drawTextEx("退菜金额："+json.get("besides_cancel_total").toString(), 192, top, -1, -1, "simsun", 18, 0, 0, 0);
        top += printer.drawTextEx("退菜数量："+json.get("besides_cancel_number").toString(), 5, top, -1, -1, "simsun", 18, 0, 0, 0) + blankLine*2;

        top += printer.drawTextEx("营业汇总", 5, top, -1, -1,
                "simsun", 20, 0, 0x01, 0) + 5;
        top += printer.drawTextEx("------------------------------------------------", 0, top, -1,
                -1, "simsun", 18, 0, 0, 0) + 5;

        // Each summary figure gets its own row at size 20, with 5 between rows.
        top += printer.drawTextEx("营业额总计："+json.get("total").toString(), 5, top, -1, -1, "simsun", 20, 0, 0, 0) + 5;
        top += printer.drawTextEx("赠菜总计："+json.get("give_price").toString(), 5, top, -1, -1, "simsun", 20, 0, 0, 0) + 5;
        top += printer.drawTextEx("门店优惠总计："+json.get("discount_price").toString(), 5, top, -1, -1, "simsun", 20, 0, 0, 0) + 5;
        top += printer.drawTextEx("会员折扣总计："+json.get("card_discount_price").toString(), 5, top, -1, -1, "simsun", 20, 0, 0, 0) + 5;
        top += printer.drawTextEx("实收总计："+json.get("reality").toString(), 5, top, -1, -1, "simsun", 20, 0, 0, 0) + 5;
        top += printer.drawTextEx("退菜金额总计："+json.get("cancel_total").toString(), 5, top, -1, -1, "simsun", 20, 0, 0, 0) + blankLine*2+20;

        top += printer.drawTextEx("-----------  非订单收款统计  -----------", 5, top, -1, -1,
                "simsun", 20, 0, 0x01, 0) + blankLine*2;

        //-----------------充值汇总-----------------
        if (json.get("cardSwitch").toString().equals("1")){
            top += printer.drawTextEx("充值汇总", 5, top, -1, -1,
                    "simsun", 20, 0, 0x01, 0) + 5;
            top += printer.drawTextEx("------------------------------------------------", 0, top, -1,
                    -1, "simsun", 18, 0, 0, 0) + 5;
            top += printer.drawTextEx("充值金额："+json.get("recharge").toString(), 5, top, -1, -1, "simsun", 20, 0, 0, 0) + 5;
            top += printer.drawTextEx("赠送金额："+json.get("gift").toString(), 5, top, -1, -1, "simsun", 20, 0, 0, 0) + blankLine*2;
        }


        top += printer.drawTextEx("收银吧汇总", 5, top, -1, -1,
                "simsun", 20, 0, 0x01, 0) + 5;
        top += printer.drawTextEx("------------------------------------------------", 0, top, -1,
                -1, "simsun", 18, 0, 0, 0) + 5;
        top += printer.drawTextEx("收款金额："+json.get("wapOrderLog_total").toString(), 5, top, -1, -1, "simsun", 20, 0, 0, 0) + 5;
        top += printer.drawTextEx("收款笔数："+json.get("wapOrderLog_count").toString(), 5, top, -1, -1, "simsun", 20, 0, 0, 0) + blankLine*2;


        top += printer.drawTextEx("叮掌柜汇总", 5, top, -1, -1,
                "simsun", 20, 0, 0x01, 0) + 5;
        top += printer.drawTextEx("------------------------------------------------", 0, top, -1,
                -1, "simsun", 18, 0, 0, 0) + 5;

        printer.drawTextEx("收款方式", 5,  top,-1, -1, "simsun", 18, 0, 0, 0);
        printer.drawTextEx("收款次数", 128, top, -1, -1, "simsun", 18,0, 0, 0);
        top += printer.drawTextEx("收款金额", 256, top, -1, -1, "simsun", 18, 0, 0, 0);
        top += printer.drawTextEx("------------------------------------------------", 0, top, -1,
                -1, "simsun", 18, 0, 0, 0) + 5;

        // Custom payment rows read count, total and pay_way_name, unlike the receivables rows,
        // which read num and name.
        for (int i = 0; i < customPayLog.length(); i++) {
            JSONObject obj = (JSONObject) customPayLog.get(i);
            printer.drawTextEx(obj.get("count").toString(), 128, top, -1, -1, "simsun",
                    18, 0, 0, 0);
            printer.drawTextEx(obj.get("total").toString(), 256, top, -1, -1, "simsun",
                    18, 0, 0, 0);
            top += printer.drawTextEx(obj.get("pay_way_name").toString(), 5, top, 192, -1, "simsun", 20, 0, 0, 0) + 5;
        }

        top += printer.drawTextEx("------------------------------------------------", 0, top, -1,
                -1, "simsun", 18, 0, 0, 0);
        printer.drawTextEx("总计：", 5,  top,-1, -1, "simsun", 18, 0, 0, 0);
        printer.drawTextEx(json.get("customPayLog_count").toString(), 128, top, -1, -1, "simsun", 18,0, 0, 0);
        top += printer.drawTextEx(json.get("customPayLog_total").toString(), 256, top, -1, -1, "simsun", 18, 0, 0, 0) + 40;

        // The report time is the device clock at print time, formatted by DateUtil.
        top += printer.drawTextEx(DateUtil.format(new Date()), 85, top, -1, -1,
                "simsun", 20, 0, 0, 0);

        // These two steps add 135 of trailing space. Unlike most other layouts, the logged value
        // here is top alone, with no extra blank row drawn.
        top += 5;
        top += 130;

        Log.i("debug","最大长度（高度）："+ top);
        return printer.printPage(0);
    }
    /**
     * 打印消费小票
     * @param json
     * @return
     * @throws JSONException
     */
    private int printConsumptionTicket(JSONObject json) throws JSONException {
        int blankLine=20;//空行
        int top = 0;


        //是否添加二维码
        int qrCodeHeight=0;
        // 280 is reserved only when a QR string is present. Otherwise the page is a fixed 500,
        // with no per-row term, because this ticket has no lists.
        if (!json.get("qrCode").toString().equals("")){
            qrCodeHeight=280;
        }


        printer.setupPage(384, qrCodeHeight+500);

        // 标题
        top += printer.drawTextEx(json.get("stores_name").toString(), 150 - (json.get("stores_name").toString().length() / 2) * 14,
                top, 384, -1, "simsun", 25, 0, 0, 0) + blankLine/2;

        top += printer.drawTextEx("地址：" + json.get("address").toString(), 5, top, 379, -1, "simsun",
                20, 0, 0, 0) + blankLine/2;
        top += printer.drawTextEx("手机号码：" + json.get("phone").toString(), 80, top, -1, -1,
                "simsun", 20, 0, 0, 0) + 15;

        // The heading sits at a fixed x 136 in size 28, not centred through getX.
        top += printer.drawTextEx("消费单",136, top, -1, -1,
                "simsun", 28,0, 0x01, 0) + blankLine;

        top += printer.drawTextEx("支付流水号："+json.get("pay_number").toString(), 5,  top,-1, -1, "simsun", 20, 0, 0, 0);


        // This draws a double rule. The first separator is drawn at the current top without moving
        // it, then top moves by 5, and the second separator is drawn and moves top by its height.
        printer.drawTextEx("------------------------------------------------", 5, top, -1,
                -1, "simsun", 25, 0, 0x01, 0);

        top += 5;
        top += printer.drawTextEx("------------------------------------------------", 5, top, -1,
                -1, "simsun", 25, 0, 0x01, 0);

        top += printer.drawTextEx("消费时间：" + json.get("pay_time").toString(), 5,  top,-1, -1, "simsun", 20, 0, 0, 0) + 5;

        // A non-empty card_No selects the member layout, which shows the card number and remaining
        // balance; otherwise the payment method is shown. Both branches print pay_total through
        // formatDecimal and add ding_remark only when it is non-empty.
        if (!json.get("card_No").toString().equals("")){
            top += printer.drawTextEx("会员卡号：" + json.get("card_No").toString(), 5, top, -1, -1, "simsun", 20, 0, 0, 0) + 5;
            top += printer.drawTextEx("本次消费："+formatDecimal(json.get("pay_total").toString())+"元", 5, top, -1, -1, "simsun", 20, 0, 0, 0) + 5;
            if (!json.get("ding_remark").toString().equals("")){
                top += printer.drawTextEx("备注："+json.get("ding_remark").toString(), 5, top, -1, -1, "simsun", 20, 0, 0, 0) + 5;
            }
            // The balance comes from the car_balance key and must be numeric text for
            // formatDecimal.
            top += printer.drawTextEx("卡内余额："+formatDecimal(json.get("car_balance").toString())+"元", 5, top, -1, -1, "simsun", 20, 0, 0, 0) + 5;
        }else {
            top += printer.drawTextEx("支付方式：" +json.get("pay_way_name").toString() , 5,  top,-1, -1, "simsun", 20, 0, 0, 0) + 5;
            top += printer.drawTextEx("本次消费："+formatDecimal(json.get("pay_total").toString())+"元", 5, top, -1, -1, "simsun", 20, 0, 0, 0) + 5;
            if (!json.get("ding_remark").toString().equals("")){
                top += printer.drawTextEx("备注："+json.get("ding_remark").toString(), 5, top, -1, -1, "simsun", 20, 0, 0, 0) + 5;
            }
        }
        printer.drawTextEx("------------------------------------------------", 5, top, -1,
                -1, "simsun", 25, 0, 0x01, 0);

        top += 5;
        top += printer.drawTextEx("------------------------------------------------", 5, top, -1,
                -1, "simsun", 25, 0, 0x01, 0);

        // The cashier name goes at x 246, followed by 15 of space before the QR code or the
        // timestamp.
        top += printer.drawTextEx(json.get("pay_waiter").toString(), 246, top,-1, -1, "simsun", 18, 0, 0, 0) + 15;

        // This is the same QR block as on the user ticket: a 180 by 180 image at x 90, with top
        // moving by drawBitmap's return plus 180, inside the 280 reserved above.
        if (!json.get("qrCode").toString().equals("")){
            Bitmap img = ImageUtil.getBitmap(json.get("qrCode").toString());
            Bitmap layerBitmap = Bitmap.createScaledBitmap(img, 180, 180, true);
            top+=printer.drawBitmap(layerBitmap, 90, top);
            top+=180;
        }
        // The timestamp is the device clock at print time.
        top+=printer.drawTextEx(DateUtil.format(new Date()), 85, top, -1, -1, "simsun", 20, 0, 0, 0)+5;

        top += printer.drawTextEx("欢迎下次光临", 120, top, -1, -1, "simsun", 18, 0, 0, 0);
        // 150 of trailing space follows the closing line.
        top += 150;

        Log.i("debug","最大长度（高度）："+ (top + printer.drawTextEx("     ", 0,top, -1,
                -1, "simsun", 25, 0, 0, 0)));
        return printer.printPage(0);
    }
    /**
     * 充值小票打印
     * @return
     * @throws JSONException
     */
    private int printRechargeTicket(JSONObject json) throws JSONException {
        int blankLine=20;//空行
        int top = 0;


        //是否添加二维码
        int qrCodeHeight=0;
        if (!json.get("qrCode").toString().equals("")){
            qrCodeHeight=280;
        }


        // This height is 460 + 20 + 20*6 = 600, or 880 when a QR code is present.
        printer.setupPage(384, qrCodeHeight+460+20+blankLine*6);

        // 标题
        top += printer.drawTextEx(json.get("stores_name").toString(), 150 - (json.get("stores_name").toString().length() / 2) * 14,
                top, 384, -1, "simsun", 25, 0, 0, 0) + blankLine/2;

        top += printer.drawTextEx("地址：" + json.get("address").toString(), 5, top, 379, -1, "simsun",
                20, 0, 0, 0) + blankLine/2;
        top += printer.drawTextEx("手机号码：" + json.get("phone").toString(), 80, top, -1, -1,
                "simsun", 20, 0, 0, 0) + 15;

        top += printer.drawTextEx("充值单",136, top, -1, -1,
                "simsun", 28,0, 0x01, 0) + blankLine;

        // The time, payment method and serial number are printed as sent, without formatting.
        top += printer.drawTextEx("充值时间："+json.get("recharge_time").toString(), 5,  top,-1, -1, "simsun", 20, 0, 0, 0) + 5;
        top += printer.drawTextEx("支付方式："+json.get("pay_way").toString(), 5,  top,-1, -1, "simsun", 20, 0, 0, 0) + 5;
        top += printer.drawTextEx("支付流水号："+json.get("pay_No").toString(), 5,  top,-1, -1, "simsun", 20, 0, 0, 0);

        printer.drawTextEx("------------------------------------------------", 5, top, -1,
                -1, "simsun", 25, 0, 0x01, 0);

        top += 5;
        top += printer.drawTextEx("------------------------------------------------", 5, top, -1,
                -1, "simsun", 25, 0, 0x01, 0);

        // Here card_No is printed unconditionally, unlike the consumption ticket, where it selects
        // a branch. The next three amounts go through formatDecimal, so any non-numeric one ends
        // the ticket before printPage.
        top += printer.drawTextEx("会员卡号："+json.get("card_No").toString(), 5, top, -1, -1, "simsun", 20, 0, 0, 0) + 5;
        top += printer.drawTextEx("充值金额："+formatDecimal(json.get("recharge_total").toString())+"元", 5, top, -1, -1, "simsun", 20, 0, 0, 0) + 5;
        top += printer.drawTextEx("赠送金额："+formatDecimal(json.get("give_price").toString())+"元", 5, top, -1, -1, "simsun", 20, 0, 0, 0) + 5;
        top += printer.drawTextEx("卡内余额："+formatDecimal(json.get("card_money").toString())+"元", 5, top, -1, -1, "simsun", 20, 0, 0, 0) + 5;

        printer.drawTextEx("------------------------------------------------", 5, top, -1,
                -1, "simsun", 25, 0, 0x01, 0);

        top += 5;
        top += printer.drawTextEx("------------------------------------------------", 5, top, -1,
                -1, "simsun", 25, 0, 0x01, 0);

        // The cashier line at x 246 moves top by its height plus 15 before the optional QR block.
        top += printer.drawTextEx("收银员："+json.get("pay_waiter").toString(), 246, top,-1, -1, "simsun", 18, 0, 0, 0) + 15;

        if (!json.get("qrCode").toString().equals("")){
            Bitmap img = ImageUtil.getBitmap(json.get("qrCode").toString());
            Bitmap layerBitmap = Bitmap.createScaledBitmap(img, 180, 180, true);
            top+=printer.drawBitmap(layerBitmap, 90, top);
            top+=180;
        }
        top+=printer.drawTextEx(DateUtil.format(new Date()), 85, top, -1, -1, "simsun", 20, 0, 0, 0) + 5;

        top += printer.drawTextEx("欢迎下次光临", 120, top, -1, -1, "simsun", 18, 0, 0, 0);
        top += 150;

        Log.i("debug","最大长度（高度）："+ (top + printer.drawTextEx("     ", 0,top, -1,
                -1, "simsun", 25, 0, 0, 0)));
        return printer.printPage(0);
    }

    /**
     * 划菜打印
     * @param json
     * @return
     * @throws JSONException
     */
    private int printDishMarkingTicket(JSONObject json ) throws JSONException {
        int blankLine=20;//空行
        int top = 0;

        JSONArray arrCp = json.getJSONArray("dishes_list");

        // Same extra-row count as printUserTicket: one row per non-empty spec_requirement or
        // remarks, and one more when that text is 10 characters or longer.
        int cpNumber=0;
        for (int i = 0; i < arrCp.length(); i++) {
            JSONObject obj = (JSONObject) arrCp.get(i);
            if (!obj.get("spec_requirement").toString().equals("")){
                cpNumber++;
                if (obj.get("spec_requirement").toString().length()>=10){
                    cpNumber++;
                }
            }
            if (!obj.get("remarks").toString().equals("")){
                cpNumber++;
                if (obj.get("remarks").toString().length()>=10){
                    cpNumber++;
                }
            }

        }

        int addHeight=350;
        int lineHeight=25;

        // For example, 5 dishes with cpNumber 2 give 350 + 7*25 = 525.
        printer.setupPage(384, addHeight+(arrCp.length()+cpNumber)*lineHeight);

        // 标题
        top += printer.drawTextEx("划菜单",136, top, 384, -1,
                "simsun", 30,0, 0x01, 0) + blankLine/2;
        // The table name is centred from 150 by 14 per pair of characters.
        top += printer.drawTextEx(json.get("tables_name").toString(),150 - json.get("tables_name").toString().length()/2*14, top, -1, -1,
                "simsun", 25, 0, 0x01, 0) + blankLine;

        // This ticket has only name and quantity columns, with the quantity label and values at x
        // 310.
        printer.drawTextEx("名称", 5,  top,-1, -1, "simsun", 18, 0, 0, 0);
        top += printer.drawTextEx("数量", 310, top, -1, -1, "simsun", 18,0, 0, 0);
        top += printer.drawTextEx("------------------------------------------------", 0, top, -1,
                -1, "simsun", 18, 0, 0, 0) + 5;

        // The quantity is drawn first without moving top. The name is drawn in a 288-wide box
        // whose height moves top. Non-empty spec and remarks follow, indented to x 19.
        for (int i = 0; i < arrCp.length(); i++) {
            JSONObject obj = (JSONObject) arrCp.get(i);
            printer.drawTextEx(obj.get("num").toString(), 310, top, -1, -1, "simsun",
                    18, 0, 0, 0);
            top += printer.drawTextEx(obj.get("name").toString(), 5, top, 288, -1, "simsun", 20, 0, 0, 0) + 5;

            if (!obj.get("spec_requirement").toString().equals("")){
                top += printer.drawTextEx(obj.get("spec_requirement").toString(), 19, top, 288, -1, "simsun", 18, 0, 0, 0) + 5;
            }
            if (!obj.get("remarks").toString().equals("")){
                top += printer.drawTextEx(obj.get("remarks").toString(), 19, top, 288, -1, "simsun", 18, 0, 0, 0) + 5;
            }
        }


        top += printer.drawTextEx("------------------------------------------------", 0, top, -1,
                -1, "simsun", 18, 0, 0, 0) + 5;

        // The waiter name sits at x 246, and then the JSON "time" value sits at x 85, rather than
        // the device clock.
        top += printer.drawTextEx(json.get("waiter").toString(), 246, top,-1, -1, "simsun", 18, 0, 0, 0) + 15;
        top+=printer.drawTextEx(json.get("time").toString(), 85, top, -1, -1, "simsun", 20, 0, 0, 0)+5;
        // No trailing space is added before printPage, and the logged value is top alone.
        Log.i("debug","最大长度（高度）："+top);
        return printer.printPage(0);
    }

    /**
     * Rounds to two decimals, half up: "2.345" prints as 2.35 and "5" as 5.00. Text that is not a
     * decimal number makes the BigDecimal constructor throw NumberFormatException, which ends in
     * onHandleIntent's handler for malformed content.
     */
    private BigDecimal formatDecimal(String str){
        return new BigDecimal(str).setScale(2,BigDecimal.ROUND_HALF_UP);

    }


    /**
     * 获取文本居中位置
     * @param str
     * @param w
     * @param font
     * @return
     */
    private int getX(String str, int w, int font){
        // Returns the x that centres str in width w, treating each character as font wide. Even
        // lengths subtract half the characters times font, and odd lengths subtract half a
        // character more. For example, "排号单" with w 384 and font 20 gives 192 - 20 - 10 = 162. A
        // string wider than w gives a negative x.
        if (str.length()%2==0){
            return w/2-(str.length()/2*font);
        }else {
            return w/2-(str.length()/2*font)-font/2;
        }
    }
}
