/*
 * Serves the cache maps registered with CacheManager over HTTP, so a starting peer can copy them,
 * answering only callers that present this service's configured warmup token.
 */
package cn.com.talrevex.spring.boot.starter.dsp.warmup;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;

/**
 * <h1>本地cache查询EndPoint</h1>
 * 只回答带上与本服务相同 local.cache.warmup.token 的请求(header {@link #TOKEN_HEADER})，未配置token时一律拒绝(403)
 */
@RestController
public class CacheEndpoint {

    private static final Logger log = LoggerFactory.getLogger(CacheEndpoint.class);

    public static final String TOKEN_HEADER = "X-Cache-Warmup-Token";

    /**
     * Defaults to empty, and an empty token makes every request fail with 403.
     */
    @Value("${local.cache.warmup.token:}")
    private String token;

    @RequestMapping("/local/getCacheMap")
    public ConcurrentMap<String, Object> getCacheMap(@RequestHeader(value = TOKEN_HEADER, required = false) String callerToken){
        // MessageDigest.isEqual compares the UTF-8 bytes without stopping at the first mismatch; a
        // missing header, a differing token or no configured token all give 403 Forbidden.
        if (StringUtils.isEmpty(token) || callerToken == null
                || !MessageDigest.isEqual(token.getBytes(StandardCharsets.UTF_8), callerToken.getBytes(StandardCharsets.UTF_8))) {
            throw new ResponseStatusException(HttpStatus.FORBIDDEN);
        }
        return CacheManager.getCacheMap();
    }
}
