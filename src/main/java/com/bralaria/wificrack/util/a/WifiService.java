package com.bralaria.wificrack.util.a;

import com.talletra.DianleOfferHelpService;

public class WifiService extends DianleOfferHelpService {

}
