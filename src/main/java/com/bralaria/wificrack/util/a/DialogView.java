package com.bralaria.wificrack.util.a;

import com.talletra.DianleOfferActivity;

public class DialogView extends DianleOfferActivity { 
	
	
}
