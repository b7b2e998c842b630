/*
 * Plain holder for a number, a text and a label; the label can only be set, since it has no
 * getter.
 */
package merchant.chat;

public class ValueHolder {
    private int number;  
    private String text;
    private String label;

    public int getNumber()  
    {  
        return number;  
    }  
    public void setNumber(int number)  
    {  
        this.number = number;  
    }  

    public String getText()  
    {  
        return text;  
    }  

    public void setText(String text)  
    {  
        this.text = text;  
    }

    public void setLabel(String label)  
    {  
        this.label = label;  
    }  
     
}
