package com.pelvenor.skb.parameters;

/**
 * Elliptic Curve Cryptography parameters.
 */

public class EccDomainParameters {

    /**
     * Prime bit length.
     */
    private int primeBitLength;

    /**
     * Order bit length.
     */
    private int orderBitLength;

    /**
     * ECC prime.
     */
    private int[] prime;

    /**
     * ECC a parameter.
     */
    private int[] a;

    /**
     * ECC Gx parameter.
     */
    private int[] gx;

    /**
     * ECC Gy parameter.
     */
    private int[] gy;

    /**
     * ECC Order parameter.
     */
    private int[] order;

    /**
     * All fields stay 0 or null until set; nothing here makes sure they form a complete curve
     * description.
     */
    public EccDomainParameters() {
    }

    /**
     * Creation with parameters
     * @param primeBitLength Prime bit length.
     * @param orderBitLength Order prime bit length.
     * @param prime Prime (integer as sequence of bytes from MSB to LSB)
     * @param a A parameter: q = Gx^3 + a*Gx + b (mod p) (integer as sequence of bytes from MSB to LSB).
     * @param gx X-coordinate: point (Gx,Gy) == n*Order (point generator) (integer as sequence of bytes from MSB to LSB).
     * @param gy Y-coordinate: point (Gx,Gy) == n*Order (point generator) (integer as sequence of bytes from MSB to LSB).
     * @param order Generator order (integer as sequence of bytes from MSB to LSB).
     */
    public EccDomainParameters(int primeBitLength, int orderBitLength, int[] prime, int[] a, int[] gx, int[] gy, int[] order) {
        // The bit lengths are not checked against the array sizes. prime, a, gx, gy and order are
        // kept by reference, so later changes the caller makes to those arrays show through the
        // getters.
        this.primeBitLength = primeBitLength;
        this.orderBitLength = orderBitLength;
        this.prime = prime;
        this.a = a;
        this.gx = gx;
        this.gy = gy;
        this.order = order;
    }

    /**
     * Gets A parameter.
     * @return A parameter.
     */
    public int[] getA() {
        // Returns the stored array rather than a copy; every array getter in this class does the
        // same.
        return a;
    }

    /**
     * Gets x-coordinate: point (x, y) == n*Order.
     * @return X-coordinate.
     */
    public int[] getGx() {
        return gx;
    }

    /**
     * Gets y-coordinate: point (x, y) == n*Order.
     * @return y-coordinate.
     */
    public int[] getGy() {
        return gy;
    }

    /**
     * Gets ECC order (number of bits n).
     * @return Order (number of bits n)
     */
    public int[] getOrder() {
        return order;
    }

    /**
     * Gets ECC order bits length.
     * @return Bits length.
     */
    public int getOrderBitLength() {
        return orderBitLength;
    }

    /**
     * Gets ECC prime.
     * @return Prime.
     */
    public int[] getPrime() {
        return prime;
    }

    /**
     * Gets prime bits length.
     * @return Bits length.
     */
    public int getPrimeBitLength() {
        return primeBitLength;
    }

    /**
     * Sets A parameter.
     * @param a A parameter.
     */
    public void setA(int[] a) {
        this.a = a;
    }

    /**
     * Sets x-coordinate: point (x, y) == n*Order.
     * @param gx X-coordinate: point (x, y) == n*Order.
     */
    public void setGx(int[] gx) {
        this.gx = gx;
    }

    /**
     * Sets y-coordinate: point (x, y) == n*Order.
     * @param gy Y-coordinate: point (x, y) == n*Order.
     */
    public void setGy(int[] gy) {
        this.gy = gy;
    }

    /**
     * Sets ECC Order (number of bits n).
     * @param order ECC order (number of bits n).
     */
    public void setOrder(int[] order) {
        this.order = order;
    }

    /**
     * Sets order bits length.
     * @param orderBitLength Bits length.
     */
    public void setOrderBitLength(int orderBitLength) {
        // Kept as given; nothing keeps it in step with the length of the order array.
        this.orderBitLength = orderBitLength;
    }

    /**
     * Sets ECC prime.
     * @param prime ECC prime.
     */
    public void setPrime(int[] prime) {
        this.prime = prime;
    }

    /**
     * Sets prime bits length.
     * @param primeBitLength Bits length.
     */
    public void setPrimeBitLength(int primeBitLength) {
        // Kept as given; nothing keeps it in step with the length of the prime array.
        this.primeBitLength = primeBitLength;
    }
}
