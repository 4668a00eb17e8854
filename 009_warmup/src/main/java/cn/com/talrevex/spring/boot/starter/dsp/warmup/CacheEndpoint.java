package cn.com.talrevex.spring.boot.starter.dsp.warmup;

import java.util.concurrent.ConcurrentMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * <h1>本地cache查询EndPoint</h1>
 */
@RestController
public class CacheEndpoint {

    private static final Logger log = LoggerFactory.getLogger(CacheEndpoint.class);

    @RequestMapping("/local/getCacheMap")
    public ConcurrentMap<String, Object> getCacheMap(){
        return CacheManager.getCacheMap();
    }
}
