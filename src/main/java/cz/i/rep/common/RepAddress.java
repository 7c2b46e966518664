/*
 * Mutable bean for one address as the application center lists it: a center-side id, the address
 * name, the company and its Ico, and the certificate bytes. RepAddressCln copies these fields when
 * an address is taken into the local directory.
 */
package cz.i.rep.common;

/**
 * A REP address of the application center's directory.
 */
public class RepAddress {

    private Integer id;
    private String repName;
    private String company;
    private String companyIco;
    /** DER of the address's certificate */
    private byte[] certificate;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getRepName() {
        return repName;
    }

    public void setRepName(String repName) {
        this.repName = repName;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public String getCompanyIco() {
        return companyIco;
    }

    public void setCompanyIco(String companyIco) {
        this.companyIco = companyIco;
    }

    /**
     * Hands out the held array itself, so changes made to the returned array show in this object.
     */
    public byte[] getCertificate() {
        return certificate;
    }

    public void setCertificate(byte[] certificate) {
        this.certificate = certificate;
    }
}
