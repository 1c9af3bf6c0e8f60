package io.gitee.open.nw.common.component.encrypt;

public interface Sm4KeyService {

    /**
     * 获取sm4Key
     *
     * @param user 登录用户信息
     * @return sm4Key
     */
    String getSm4Key(Object user);

}
