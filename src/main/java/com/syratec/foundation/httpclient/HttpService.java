package com.syratec.foundation.httpclient;

import org.springframework.stereotype.Service;

/**
 * The HTTP service bean that SccAppContextUtil gives to foundation type clients.
 */
@Service("httpService")
public class HttpService {
}
