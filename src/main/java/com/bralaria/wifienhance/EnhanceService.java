package com.bralaria.wifienhance;

import com.bralaria.wifienhance.core.StickService;

public class EnhanceService extends StickService {
}
