/*
 * Base for classes that hold a native structure's pointer: the constructor stores it, and every
 * concrete subclass must supply finalize.
 */
package com.pelvenor.skb;

/**
 * SKB 객체를 나타내는 Opaque 구조체에 대한 Wrapper 클래스들의 부모 클래스
 */
public abstract class Wrapper {

   /** Opaque 구조체에 대한 native 포인터 */
   protected long handle;

   /**
    * Wrapper 객체를 생성한다
    *
    * @param handle Opaque 구조체에 대한 native 포인터
    */
   protected Wrapper(long handle) {
      this.handle = handle;
   }

   /**
    * native 객체를 해제한다
    */
   @Override
   protected abstract void finalize();
}
