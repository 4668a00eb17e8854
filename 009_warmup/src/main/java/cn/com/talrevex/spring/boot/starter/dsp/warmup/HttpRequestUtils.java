package cn.com.talrevex.spring.boot.starter.dsp.warmup;

import java.util.Collections;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * http请求工具
 */
public class HttpRequestUtils {

    private static final Logger log = LoggerFactory.getLogger(HttpRequestUtils.class);

    private static final RestTemplate REST_TEMPLATE = new RestTemplate();

    /**
     * GETs the url with the params as query parameters (and the token, if any, in the header
     * {@link CacheEndpoint#TOKEN_HEADER}) and returns the JSON body; a failed call gives an empty answer.
     */
    public static String sendHttp(String url, Map<String, Object> params, String appName, String token) {
        UriComponentsBuilder builder = UriComponentsBuilder.fromHttpUrl(url);
        if (params != null) {
            params.forEach(builder::queryParam);
        }
        HttpHeaders headers = new HttpHeaders();
        headers.setAccept(Collections.singletonList(MediaType.APPLICATION_JSON));
        if (token != null) {
            headers.set(CacheEndpoint.TOKEN_HEADER, token);
        }
        try {
            return REST_TEMPLATE.exchange(builder.build().toUri(), HttpMethod.GET, new HttpEntity<>(headers), String.class)
                    .getBody();
        } catch (Exception e) {
            log.warn("{} 请求 {} 失败", appName, url, e);
            return "";
        }
    }
}
