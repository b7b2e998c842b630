/*
 * Carries one cash record as text fields: gold and money amounts, the card's bank, bank code,
 * holder, city and number, submit and finish dates, business type, status, a check password and an
 * entity id. Each accessor reads or writes one field with no checks, so nulls and any string pass
 * through unchanged, and being Serializable means every field is written when a record is
 * serialized.
 */
package merchant.billing;

import java.io.Serializable;

public class CashRecord implements Serializable {
    /**
     * Amounts are strings, so any arithmetic needs parsing by the caller, and a value that is not
     * numeric is stored as is.
     */
    private String gold_amount;
    private String rmb_amount;
    private String card_bank_code;
    private String card_user;
    private String card_city;
    private String card_number;
    private String card_bank;
    /**
     * Both dates are plain strings in whatever format they were set in; nothing here parses or
     * compares them.
     */
    private String finish_date;
    private String submit_date;
    private String business_type;
    private String cash_status;
    private String check_password;
    /**
     * Stored as text, like entity_id in EntityInfo.
     */
    private String entity_id;

    /**
     * check_password is an ordinary field, not transient, so it is included whenever a record is
     * serialized.
     */
    public String getCheck_password() {
        return check_password;
    }
    public void setCheck_password(String check_password) {
        this.check_password = check_password;
    }

    public String getEntity_id() {
        return entity_id;
    }
    public void setEntity_id(String entity_id) {
        this.entity_id = entity_id;
    }

    public String getGold_amount() {
        return gold_amount;
    }

    public void setGold_amount(String gold_amount) {
        this.gold_amount = gold_amount;
    }

    public String getRmb_amount() {
        return rmb_amount;
    }

    public void setRmb_amount(String rmb_amount) {
        this.rmb_amount = rmb_amount;
    }

    public String getCard_user() {
        return card_user;
    }

    public void setCard_user(String card_user) {
        this.card_user = card_user;
    }

    public String getCard_city() {
        return card_city;
    }

    public void setCard_city(String card_city) {
        this.card_city = card_city;
    }

    public String getCard_number() {
        return card_number;
    }

    public void setCard_number(String card_number) {
        this.card_number = card_number;
    }

    public String getCard_bank() {
        return card_bank;
    }

    public void setCard_bank(String card_bank) {
        this.card_bank = card_bank;
    }

    public String getFinish_date() {
        return finish_date;
    }

    public void setFinish_date(String finish_date) {
        this.finish_date = finish_date;
    }

    public String getSubmit_date() {
        return submit_date;
    }

    public void setSubmit_date(String submit_date) {
        this.submit_date = submit_date;
    }

    public String getBusiness_type() {
        return business_type;
    }

    public void setBusiness_type(String business_type) {
        this.business_type = business_type;
    }

    public String getCash_status() {
        return cash_status;
    }

    public void setCash_status(String cash_status) {
        this.cash_status = cash_status;
    }

    public String getCard_bank_code() {
        return card_bank_code;
    }

    public void setCard_bank_code(String card_bank_code) {
        this.card_bank_code = card_bank_code;
    }
}
