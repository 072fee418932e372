/*
 * Stand-in for the voucher server (vouchers.example) that ActivityStore asks to redeem a
 * coupon. It is a purchase check: it keeps the vouchers it is sent and refuses every one ("0").
 */
package standin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Vouchers implements StandIn.Service {

    public final List<String> tried = Collections.synchronizedList(new ArrayList<String>());

    @Override
    public void register(StandIn server) {
        server.handle("vouchers.example", "/users/voucher_check.php", request -> {
            tried.add(request.get("voucher"));
            request.reply(200, "text/plain", "0");
        });
    }
}
