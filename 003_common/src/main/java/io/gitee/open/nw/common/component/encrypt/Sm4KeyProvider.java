package io.gitee.open.nw.common.component.encrypt;

/**
 * sm4密钥提供者
 * 如果为null，则不进行加密
 */
public interface Sm4KeyProvider {

    /**
     * 获取Sm4加密密钥
     * @param loginUser 登陆用户
     * @return  加密密钥
     */
    String getSm4Key(Object loginUser);
}
