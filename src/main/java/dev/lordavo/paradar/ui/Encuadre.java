/*
 * Holds two mutable flags, hecho and conYo, both false when constructed; the class only stores and
 * returns them.
 */
package dev.lordavo.paradar.ui;

final class Encuadre {
   private boolean hecho;
   private boolean conYo;

   public Encuadre() {}

   public final boolean getHecho() {
      return this.hecho;
   }

   public final void setHecho(boolean hecho) {
      this.hecho = hecho;
   }

   public final boolean getConYo() {
      return this.conYo;
   }

   public final void setConYo(boolean conYo) {
      this.conYo = conYo;
   }
}
